/*
 * Forwards the file system calls for one mount point to a command executor, each tagged with a
 * numbered command, and wraps opened files in reader or writer objects tied to a shared
 * memory-mapped file index. Initialize must run before any other operation. It stores the
 * statistics object, initializes the BdfsMemoryMappedFile singleton, looks up the mount point
 * named by the URI authority in MountRegister, and builds the ExecuteCommand executor for that
 * mount's index. Open, rename, delete, list and query calls then turn their arguments into strings
 * or pass them through, hand them to that executor, and return its result. Most public methods
 * synchronize on the instance, so commands through the one executor are issued one at a time. The
 * two nested enums map command and response names to fixed integer codes and look them up by
 * value.
 */
package com.norvonex.hadoop.bdfs;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.token.Token;

/**
 * Holds per-mount state, namely the memory-mapped file index, the mount index, the authority
 * string, the statistics and one executor. The open, rename, delete, mkdirs, permission, owner,
 * replication, token, listing and block-location methods all route through that one executor.
 */
public class BdfsServerMmap extends BdfsServerAdaptor {
    // keep these phrases as is!
    final static String	BDFS_DIR_NAME 		        = "bdfs";
    final static String MANIFEST_FILE               = "manifest";
    final static String BDFS_MMAP_FILE              = "the_map";
    final static String BDFS_BUFFERS_FILE           = "buffers";
    final static String BDFS_MOUNT_POINT_FILE       = "mount_points";
    /**
     * Unlike the bare file names above and below it, this constant is an absolute path.
     */
    final static String BDFS_DEBUGFS_PATH           = "/sys/kernel/debug";		
    final static String BDFS_MOUNT_REGISTER_FILE    = "mount_register";		

    /**
     * Each command carries an explicit integer code. The codes here run without gaps from 0 to 25
     * in declaration order, but lookups go through the value field and not the ordinal, so
     * reordering the constants would not change the codes sent.
     */
    enum BdfsCmd {
        bdfs_mount_fs(0),
        bdfs_open_ro(1),
        bdfs_open_wo(2),
        bdfs_get_filestatus(3),
        bdfs_list_filestatus(4),
        bdfs_rename(5),
        bdfs_delete_file(6),
        bdfs_delete_dir(7),
        bdfs_close(8),
        bdfs_write(9),
        bdfs_write_and_sync(10),
        bdfs_read(11),
        bdfs_make_dir(12),
        bdfs_get_block_locations(13),
        bdfs_unmount_fs(14),
        bdfs_get_map_file(15),
        bdfs_close_map_file(16),
        bdfs_is_file_closed(17),
        bdfs_set_permission(18),
        bdfs_set_owner(19),
        bdfs_get_server_defaults(20),
        bdfs_set_replication(21),
        bdfs_get_delegation_token(22),
        bdfs_get_ez_for_path(23),
        bdfs_flush(24),
        bdfs_sync(25);

        /**
         * Fixed in the constructor. It is the number that identifies this command, as opposed to
         * the enum's ordinal position.
         */
        private final int value;

        private BdfsCmd(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches.
         * values() returns a fresh array copy on every call. Any code not declared, for example 26
         * or -1, yields null, so callers must check the result before using it.
         */
        public static BdfsCmd fromValue(int value) {
            for (BdfsCmd cmd: BdfsCmd.values()) {
                if (cmd.getValue() == value) {
                    return cmd;
                }
            }
            return null;
        }
    }

    /**
     * Response codes are not contiguous, so the ordinal and the code differ, and values()[code]
     * would pick the wrong constant. A code must be resolved with fromValue. For example, code 18
     * is schedule_work_pthread_create_failed, which sits at ordinal 17 because no constant uses
     * 17.
     */
    enum CmdResp {
        cmd_resp_ok(0),
        cmd_resp_ok_continue(1),
        cmd_file_or_directory_not_found(2),
        no_available_cluster_contexts(3),
        cmd_error_other(4),
        bdfs_no_free_mount_points(5),
        bdfs_mount_point_failed_initialization(6),
        bdfs_eof(7),
        bdfs_no_free_bufinfo(8),
        bdfs_gethostname_failed(9),
        bdfs_invalid_path(10),
        register_vm_no_ctxts(11),
        register_vm_no_ioc(12),
        register_vm_mapping_failed(13),
        pso_init_localfile_open_failed(14),
        pso_init_localfile_ioc_srvr_failed(15),
        pso_init_no_ctxts(16),
        /**
         * No constant has code 17, so from this point on each ordinal is at least one below its
         * code.
         */
        schedule_work_pthread_create_failed(18),
        bad_request(19),
        unsupported_worker_cmd(20),
        vmid_not_found(21),
        un_mmap_failed(22),
        failed_to_obtain_blobstore_authentication_token(23),
        failed_to_start_blobstore_worker_thread(24),
        blobstore_object_len_is_zero(25),
        ioc_not_configured(26),
        ioc_already_configured(27),
        dco_ops_thread_create_failed(28),
        dco_ops_list_populate_free_cmds_failed(29),
        dco_ops_list_put_cmd_work_list_failed(30),
        /**
         * Codes 31 to 39 are unused, so this constant jumps from 30 to 40.
         */
        invalid_localfile_username(40),
        invalid_localfile_password(41),
        invalid_dco_type(42),
        hdfs_worker_thread_failed(43),
        hdfs_no_mount_point_resource_available(44),
        hdfs_no_mount_point_cached(45),
        hdfs_new_builder_failed(46),
        hdfs_no_op_elements_available(47),
        hdfs_op_pending(48),
        hdfs_connect_failed(49),
        hdfs_disconnect_failed(50),
        hdfs_ro_file_does_not_exist(51),
        hdfs_open_ro_failed(52),
        hdfs_open_wo_failed(53),
        hdfs_close_error(54),
        hdfs_close_failed(55),
        hdfs_rename_file_does_not_exist(56),
        hdfs_rename_file_failed(57),
        hdfs_delete_file_does_not_exist(58),
        hdfs_delete_file_failed(59),
        hdfs_get_filestatus_src_file_does_not_exist(60),
        hdfs_get_filestatus_failed(61),
        hdfs_ops_malloc_failed(62),
        hdfs_ops_realloc_failed(63),
        hdfs_listdir_failed(64),
        hdfs_listdir_malloc_failed(65),
        hdfs_mkdir_failed(66),
        hdfs_rmdir_failed(67),
        hdfs_rmdir_does_not_exist(68),
        hdfs_read_failed(69),
        hdfs_write_failed(70),
        hdfs_seek_failed(71),
        hdfs_invalid_dco_op_type(72),
        hdfs_dco_query_failed(73),
        cephfs_worker_thread_failed(74),
        cephfs_rados_create_failed(75),
        cephfs_read_conf_file_failed(76),
        cephfs_connect_failed(77),
        cephfs_ioctx_create_failed(78),
        cephfs_ro_file_does_not_exist(79),
        cephfs_open_ro_failed(80),
        cephfs_close_error(81),
        cephfs_close_failed(82),
        cephfs_get_filestatus_src_file_does_not_exist(83),
        cephfs_get_filestatus_failed(84),
        cephfs_ops_malloc_failed(85),
        cephfs_ops_realloc_failed(86),
        cephfs_listdir_failed(87),
        cephfs_listdir_malloc_failed(88),
        cephfs_get_xfer_ctx_failed(89),
        cephfs_read_failed(90),
        cephfs_read_call_failed(91),
        cephfs_comp_create_failed(92),
        localfile_mount_failed(93),
        localfile_open_failed(94),
        localfile_close_failed(95),
        localfile_create_failed(96),
        localfile_malloc_failed(97),
        localfile_stat_failed(98),
        localfile_scandir_failed(99),
        localfile_rename_failed(100),
        localfile_unlink_failed(101),
        localfile_mkdir_failed(102),
        localfile_rmdir_failed(103),
        localfile_opendir_failed(104),
        localfile_readdir_r_failed(105),
        localfile_lseek_failed(106),
        localfile_io_failed(107),
        localfile_read_failed(108),
        localfile_write_failed(109),
        localfile_worker_thread_failed(110),
        /**
         * Codes 111 to 123 have no constant, so fromValue returns null for any of them.
         */
        localfile_ops_realloc_failed(124),
        /**
         * Codes 125 to 132 are also unused before this constant.
         */
        cache_buffers_init_failed(133),
        cache_init_failed(134),
        cache_no_request_ctxt(135),
        cache_internal_error(136),
        unsupported_pso_type(137),
        pso_stat_failed(138),
        unsupported_request_op(139),
        swift_init_info_malloc_failed(140),
        swift_init_info_curl_failed(141),
        swift_get_contents_curl_op_failed(142),
        swift_get_contents_bad_header_status(143),
        swift_get_contents_curl_setup_failed(144),
        swift_get_data_length_curl_setup_failed(145),
        swift_get_data_length_curl_op_failed(146),
        swift_get_auth_curl_setup_failed(147),
        swift_get_auth_curl_op_failed(148),
        swift_buffer_malloc_failed(149),
        swift_buffer_realloc_failed(150),
        swift_results_array_malloc_failed(151),
        swift_get_auth_bad_header_status(152),
        swift_get_data_length_bad_http_header(153),
        swift_ssl_worker_thread_create_failed(154),
        swift_ssl_ctx_init_failed(155),
        swift_no_ssl_ctx_available(156),
        swift_ssl_connect_failed(157),
        swift_ssl_get_failed(158),
        swift_bio_connect_failed(159),
        swift_bio_handshake_failed(160),
        swift_ssl_write_failed(161),
        swift_ssl_read_failed(162),
        swift_get_contents_length_failed(163),
        swift_get_file_attribs_failed(164),
        swift_get_header_length_failed(165),
        swift_get_auth_token_string_not_found(166),
        swift_get_auth_token_string_error(167),
        swift_open_ro_failed(168),
        swift_close_failed(169),
        swift_invalid_op_rename(170),
        swift_invalid_op_mkdir(171),
        swift_invalid_op_rmdir(172),
        swift_object_len_is_zero(173),
        invalid_username(174),
        invalid_password(175),
        ensure_enough_memory_open_failed(176),
        ensure_enough_memory_read_failed(177),
        ensure_enough_memory_parse_failed(178),
        ensure_enough_memory_sscanf_free_failed(179),
        ensure_enough_memory_sscanf_total_failed(180),
        ensure_enough_memory_sscanf_cached_failed(181),
        ensure_enough_memory_sscanf_buffers_failed(182),
        ensure_enough_memory_not_enough_memory(183),
        /**
         * Codes 184 and 185 are skipped here.
         */
        invalid_localfile_auth_marshalling(186),
        could_not_get_curl_handle(187),
        mmap_ioctl_set_pid_failed(188),
        mmap_open_failed(189),
        mmap_mmap_failed(190),
        un_mmap_munmap_failed(191),
        failed_to_parse_blobstore_data_object(192),
        register_bdfs_vm_no_ctxts(193),
        bdfs_mmap_open_failed(194),
        ioctl_bdfs_register_vm_failed(195),
        bdfs_mmap_pid_open_failed(196),
        mmap_pid_mmap_failed(197),
        bdfs_mmap_out_of_memory(198),
        bdfs_bad_manifest_offset(199),
        bdfs_bad_num_of_buffers(200),
        bdfs_bad_num_of_mounts(201),
        bdfs_bad_mount_reg_phys(202),
        bdfs_bad_mount_points_phys(203),
        bdfs_bad_version(204),
        bdfs_bad_mount_reg_size(205),
        bdfs_bad_mount_points_size(206),
        bdfs_bad_bufinfo_size(207),
        bdfs_bad_manifest_size(208),
        bdfs_bad_bufinfo_offset(209),
        bdfs_not_enough_bufinfo_phys(210),
        bdfs_no_workers(211),
        schedule_bdfs_work_pthread_create_failed(212),
        bdfs_invalid_worker_thread(213),
        bdfs_dco_init_invalid_dco(214),
        bdfs_ops_unimplemented_command(215),
        bdfs_ops_unknown_command(216),
        bdfs_ops_unknown_type(217),
        bdfs_cache_open_failed(218),
        bdfs_cache_bad_open_type(219),
        bdfs_cache_read_init_failed(220),
        bdfs_cache_bad_write_cache_type(221),
        bdfs_cache_write_init_failed(222),
        bdfs_cache_bad_fid(223),
        bdfs_cache_busy(224),
        bdfs_cache_bad_cmd_dispatch(225),
        bdfs_cache_bad_cmd_len(226),
        bdfs_cache_bad_flush_req(227),
        bdfs_cache_dco_not_writable(228),
        bdfs_cache_dco_unrecognized(229),
        bdfs_cache_dco_open_failed(230),
        bdfs_cache_read_error(231),
        bdfs_cache_write_error(232),
        bdfs_cache_cmdlen_exceeds_bufsize(233),
        bdfs_cache_bufPos_mismatch(234),
        bdfs_cache_cmd_not_supported(235),
        mgmt_not_connected(236),
        erl_format_failed(237),
        bd_mgmt_rpc_failed(238),
        bd_mgmt_bd_info_failed(239),
        bdfs_erl_element_dco_tuple_failed(240),
        bdfs_erl_element_dco_type_failed(241),
        bdfs_erl_element_dco_volume_failed(242),
        bdfs_erl_element_dco_server_failed(243),
        bdfs_erl_element_dco_port_failed(244),
        bdfs_erl_element_dco_username_failed(245),
        bdfs_erl_element_dco_password_failed(246),
        bdfs_erl_element_dco_container_failed(247),
        bdfs_erl_element_dco_auth_failed(248),
        bdfs_erl_element_dco_jobcluster_failed(249),
        bdfs_erl_element_dco_namenode_failed(250),
        invalid_jobcluster(251),
        invalid_jobcluster_id(252),
        invalid_jobcluster_str(253),
        bdfs_erl_element_path_failed(254),
        invalid_dco_path_str(255),
        dco_path_alloc_failed(256),
        dco_clustername_alloc_failed(257),
        dco_jobcluster_id_mismatch(258),
        no_cnode_server(259),
        erl_rpc_to_failed(260),
        malloc_failed(261),
        get_cluster_nodes_failed(262),
        get_cluster_nodes_malloc_failed(263),
        bdfs_multi_transfer_unfinished(264),
        bdfs_response_dco_data_not_found(265),
        bdfs_bad_response_data(266),
        invalid_cluster_nodes_response(267),
        bad_cluster_node_string(268),
        get_cluster_nodes_bad_cmd_args(269),
        get_cluster_nodes_bad_node_list(270),
        localfs_readdir_failed(271),
        localfs_path_too_long(272),
        localfs_stat_failed(273),
        localfs_unlink_failed(274),
        localfs_rmdir_failed(275),
        cnode_stats_open_failed(276),
        cnode_stats_thread_start_failed(277),
        cnode_stats_bad_vm_idx(278),
        cnode_stats_bad_mpc_idx(279),
        cnode_stats_bad_bic_idx(280),
        cnode_stats_mmap_failed(281),
        missing_create_dirs_flag(282),
        create_dirs_failed(283),
        missing_isitlocal_flag(284),
        invalid_hdfs_dco_namenode(285),
        invalid_hdfs_dco_username(286),
        invalid_hdfs_port(287),
        missing_hdfs_querydco_namenode(288),
        invalid_hdfs_querydco_namenode(289),
        missing_hdfs_querydco_port(290),
        invalid_hdfs_querydco_port(291),
        missing_hdfs_querydco_username(292),
        invalid_hdfs_querydco_username(293),
        hdfs_mount_active_list_put_failed(294),
        hdfs_initial_mount_active_list_put_failed(295),
        invalid_mr_command(296),
        no_available_map_file(297),
        bdfs_vm_no_bic_buffers(298),
        bdfs_vm_no_buffer_mem(299),
        bdfs_vm_no_streaming_buffers(300),
        bdfs_cache_container_setup_failed(301),
        register_bdfs_list_populate_free_cmds_failed(302),
        register_bdfs_thread_create_failed(303),
        register_bdfs_list_put_cmd_work_list_failed(304),
        ioctl_cleanup_failed(305),
        hdfs_rpc_connect_failed(306),
        hdfs_rpc_subsystem_init_list_populate_failed(307),
        hdfs_rcp_socket_write_failed(308),
        hdfs_rpc_no_free_contexts(309),
        hdfs_rpc_socket_failed(310),
        hdfs_rpc_strdup_failed(311),
        hdfs_rpc_gethostbyname_failed(312),
        hdfs_rpc_pthread_create_failed(313),
        hdfs_rpc_list_populate_free_req_ctxt_failed(314),
        hdfs_rpc_out_of_rpc_req_ctxts(315),
        hdfs_dataxfer_subsystem_init_list_populate_failed(316),
        hdfs_dataxfer_no_free_conn_ctxts(317),
        hdfs_dataxfer_socket_failed(318),
        hdfs_dataxfer_gethostbyname_failed(319),
        hdfs_dataxfer_connect_failed(320),
        hdfs_dataxfer_strdup_failed(321),
        hdfs_dataxfer_pthread_create_failed(322),
        hdfs_dataxfer_free_reqs_list_populate_failed(323),
        hdfs_dataxfer_invalid_op(324),
        hdfs_dataxfer_send_version_failed(325),
        hdfs_dataxfer_send_read_block_op_failed(326),
        hdfs_dataxfer_send_op_read_proto_len_failed(327),
        hdfs_dataxfer_queue_full(328),
        hdfs_dataxfer_list_put_incoming_failed(329),
        hdfs_dataxfer_not_implemented(330),
        hdfs_dataxfer_get_locs_rpc_send_failed(331),
        hdfs_dataxfer_get_blocks_has_null_response(332),
        hdfs_dataxfer_get_blocks_no_locations(333),
        hdfs_dataxfer_null_block_op_response(334),
        hdfs_dataxfer_block_op_resp_read_failed(335),
        hdfs_dataxfer_block_op_resp_read_zero_bytes(336),
        hdfs_dataxfer_block_op_resp_bad_varint(337),
        hdfs_dataxfer_block_op_resp_length_read_zero_bytes(338),
        hdfs_dataxfer_block_op_resp_length_read_failed(339),
        hdfs_dataxfer_block_op_resp_read_fewer_bytes(340),
        hdfs_dataxfer_block_op_resp_bad_status(341),
        hdfs_dataxfer_read_packet_length_failed(342),
        hdfs_dataxfer_packet_header_length_read_fewer_bytes(343),
        hdfs_dataxfer_read_packet_header_length_failed(344),
        hdfs_dataxfer_read_packet_header_proto_failed(345),
        hdfs_dataxfer_packet_header_proto_read_fewer_bytes(346),
        hdfs_dataxfer_bad_packet_header_proto(347),
        hdfs_dataxfer_read_checksums_failed(348),
        hdfs_dataxfer_read_checksums_read_fewer_bytes(349),
        hdfs_dataxfer_read_packet_bytes_failed(350),
        hdfs_dataxfer_read_packet_bytes_read_fewer_bytes(351),
        hdfs_rpc_null_rpc_ctxt(352),
        hdfs_listdir_remaining_entries(353),
        hdfs_dataxfer_create_rpc_send_failed(354),
        hdfs_dataxfer_get_block_locs_strdup_failed(355),
        hdfs_dataxfer_packet_header_length_write_failed(356),
        hdfs_dataxfer_packet_header_length_wrote_fewer_bytes(357),
        hdfs_dataxfer_packet_length_write_failed(358),
        hdfs_dataxfer_packet_length_wrote_fewer_bytes(359),
        hdfs_dataxfer_packet_header_write_failed(360),
        hdfs_dataxfer_packet_header_wrote_fewer_bytes(361),
        hdfs_dataxfer_packet_write_failed(362),
        hdfs_dataxfer_packet_wrote_fewer_bytes(363),
        hdfs_dataxfer_read_write_block_ack_failed(364),
        hdfs_dataxfer_null_write_block_ack_proto_message(365),
        hdfs_dataxfer_varint_length_read_failed(366),
        hdfs_dataxfer_varint_length_read_fewer_bytes(367),
        hdfs_dataxfer_bad_varint(368),
        hdfs_dataxfer_message_read_failed(369),
        hdfs_dataxfer_message_read_fewer_bytes(370),
        hdfs_dataxfer_close_rpc_send_failed(371),
        hdfs_dataxfer_invalid_block_type(372),
        hdfs_dataxfer_complete_response_null(373),
        hdfs_dataxfer_complete_failed(374),
        hdfs_dataxfer_fsync_response_null(375),
        hdfs_dataxfer_disconnect_null_context(376),
        hdfs_dataxfer_get_file_info_response_null(377),
        hdfs_dataxfer_get_file_status_invalid_type(378),
        hdfs_rpc_lease_expired(379),
        hdfs_rc_java_lang_assertion(380),
        hdfs_rpc_unknown_exception(381),
        hdfs_rpc_file_already_exists(382),
        hdfs_rw_init_failed(383),
        hdfs_rw_no_xfer_ctxt(384),
        hdfs_rw_no_addl_xfer_ctxt(385),
        hdfs_rw_null_bic_in_xfer_req(386),
        hdfs_rw_null_dcx_in_xfer_req(387),
        hdfs_rw_invalid_op_in_xfer_req(388),
        hdfs_rw_zero_blks_in_located_blocks(389),
        hdfs_rw_block_info_mismatches_req(390),
        hdfs_rw_dn_list_init_failed(391),
        hdfs_rw_no_dataconn(392),
        hdfs_rw_block_ctxt_unavailable(393),
        hdfs_rw_block_activated_too_soon(394),
        hdfs_rw_list_put_for_block_alloc_failed(395),
        hdfs_rw_list_put_on_block_failed(396),
        hdfs_rw_list_put_processing_failed(397),
        hdfs_rw_list_put_addl_req_seg_failed(398),
        hdfs_rw_list_put_active_xfer_reqs_failed(399),
        hdfs_rw_list_put_pending_xfer_reqs_failed(400),
        hdfs_rw_list_put_block_for_data_conn_failed(401),
        hdfs_rw_list_put_callback_items_failed(402),
        hdfs_rw_xfer_reqs_for_processing_init_failed(403),
        hdfs_rw_xfer_reqs_for_block_alloc_list_init_failed(404),
        hdfs_rw_blocks_for_dn_conn_list_init_failed(405),
        hdfs_rw_callback_items_list_init_failed(406),
        hdfs_rw_null_block_in_sm_loc_blk(407),
        hdfs_rw_bad_req_state_in_sm_loc_blk(408),
        hdfs_rw_bad_req_state_in_sm_ini_getblk(409),
        hdfs_rw_bad_req_state_in_sm_xfer_data(410),
        hdfs_rw_bad_op_in_sm_close_blk(411),
        hdfs_rw_bad_req_state_in_sm_close_blk(412),
        hdfs_rw_bic_close_already_in_progress(413),
        hdfs_rw_bic_open_is_a_dir(414),
        hdfs_rw_blk_has_no_data_nodes(415),
        hdfs_rw_blk_has_zero_len_in_located_blks(416),
        hdfs_rw_active_xfer_reqs_list_init_failed(417),
        hdfs_rw_xfer_reqs_locating_blk_list_init_failed(418),
        hdfs_rw_xfer_reqs_pending_list_init_failed(419),
        hdfs_rw_xfer_reqs_retry_list_init_failed(420),
        hdfs_rw_bad_req_state_in_sm_main(421),
        hdfs_rw_unable_to_add_block(422),
        hdfs_rw_nn_wait_for_lease_renewal(423),
        hdfs_rw_open_ro_failed_blkctxt_alloc(424),
        hdfs_rw_open_wo_failed_blkctxt_alloc(425),
        hdfs_rw_bic_in_error_state(426),
        hdfs_socket_write_failed(427),
        hdfs_socket_short_write(428),
        hdfs_rpc_setsockopt_failed(429),
        hdfs_rpc_no_rpc_response(430),
        hdfs_rpc_failed_rpc_status(431),
        hdfs_rpc_connect_null_id(432),
        hdfs_dataxfer_null_create_response(433),
        hdfs_dataxfer_create_failed(434),
        hdfs_rw_close_for_bic_not_accessed(435),
        hdfs_dataxfer_recover_lease_response_null(436),
        hdfs_dataxfer_recover_lease_failed(437),
        hdfs_dataxfer_cannot_handle_block_offset(438),
        dco_ops_list_populate_free_rpc_contexts_failed(439),
        dco_ops_list_populate_free_hdfs_ops_failed(440),
        dco_ops_list_init_hdfs_active_failed(441),
        dco_ops_list_init_hdfs_pending_failed(442),
        dco_ops_list_init_hdfs_completed_failed(443),
        dco_ops_list_set_name_hdfs_active_failed(444),
        dco_ops_list_set_name_hdfs_pending_failed(445),
        dco_ops_list_set_name_hdfs_completed_failed(446),
        dco_ops_list_populate_free_query_tuples_failed(447),
        hdfs_rpc_queue_full(448),
        hdfs_rpc_rcv_buf_exceeded(449),
        hdfs_rpc_ebadf(450),
        hdfs_rpc_cannot_unpack_response_header(451),
        hdfs_rpc_pthread_mutex_init_failed(452),
        cluster_info_subsystem_init_list_populate_failed(453),
        list_put_vm_base_map_failed(454),
        list_put_cluster_ctxt_failed(455),
        hdfs_rpc_response_read_short(456),
        get_free_vm_base_map_failed(457),
        bad_hypvervisor_base_in_vm_map(458),
        bad_vmlist_in_tuple(459),
        list_put_freevminfos_failed(460),
        get_free_vminfo_failed(461),
        no_free_vm_info(462),
        hdfs_setsockopt_rcvtimeo_failed(463),
        hdfs_setsockopt_sndtimeo_failed(464),
        hdfs_setsockopt_keepalive_failed(465),
        hdfs_rcv_sock_bytes_failed(466),
        hdfs_rpc_rcv_sock_bytes_failed(467),
        hdfs_rpc_rcv_sock_bytes_msg_failed(468),
        hdfs_rcv_sock_bytes_hit_a_timeout(469),
        hdfs_fcntl_for_blocking_failed(470),
        list_put_vmmap_failed(471),
        hdfs_dataxfer_no_free_thread_ctxts(472),
        hdfs_dataxfer_null_tc(473),
        hdfs_rpc_backup_connect_failed(474),
        hdfs_nn_ha_init_list_populate_failed(475),
        hdfs_ha_no_free_nn_info(476),
        hdfs_ha_strdup_for_backup_nn_failed(477),
        hdfs_ha_strdup_for_nn_failed(478),
        hdfs_rpc_primary_nn_down_no_secondary_nn(479),
        hdfs_nn_corrupted_current(480),
        hdfs_nn_info_switch_gethostbyname_failed(481),
        hdfs_nn_info_switch_no_backup(482),
        hdfs_rpc_getpeername_failed(483),
        hadfs_rpc_hdfs_nn_info_switch_failed(484),
        hdfs_nn_info_inet_ntop_for_saddr_failed(485),
        hdfs_nn_info_inet_ntop_for_nn_srvr_failed(486),
        hdfs_rcv_soc_bytes_exceeded_zero_retry_count(487),
        cluster_info_hdfs_rpc_send_failed(488),
        list_init_for_completed_cluster_info_failed(489),
        cluster_info_get_locations_failed(490),
        cluster_info_cannot_unpack_buffer(491),
        no_available_cluster_nodes(492),
        cluster_info_get_base_map_failed(493),
        process_get_file_locs_cmd_got_a_null_vm_host(494),
        get_cluster_nodes_bad_dco_info(495),
        get_cluster_nodes_bad_dco_component(496),
        get_cluster_nodes_bad_dco_specific_component(497),
        get_cluster_nodes_bad_islocal_flag(498),
        missing_cachable_dco_flag(499),
        handle_dco_info_cmd_strdup_failed(500),
        dco_cache_init_list_populate_failed(501),
        dco_cache_add_dco_failed(502),
        get_cluster_nodes_bad_dco_type(503),
        hdfs_nn_corrupted_nn_info(504),
        hdfs_rpc_inernal_connect_null_current_nn(505),
        hdfs_dataxfer_bad_msg_len(506),
        cnode_log_invalid_log_group(507),
        cnode_log_invalid_log_level(508),
        hdfs_update_nn_cache_backup_removed_not_supported(509),
        hdfs_update_nn_cache_strdup_failed(510),
        hdfs_rw_close_items_list_init_failed(511),
        hdfs_rw_list_put_close_items_failed(512),
        hdfs_rw_close_retries_list_init_failed(513),
        permission_denied_across_tenants(514),
        bdfs_dco_info_strdup_failed(515),
        hdfs_dataxfer_connection_refused(516),
        jobcluster_id_conversion_failed(517),
        listput_active_mpc_failed(518),
        hdfs_rw_open_sem_error(519),
        hdfs_rw_open_sem_timed_out(520),
        hdfs_dco_query_no_context(521),
        hdfs_sasl_client_new_failed(522),
        hdfs_sasl_client_start_failed(523),
        hdfs_sasl_conn_failed(524),
        hdfs_sasl_cannot_parse_response(525),
        hdfs_sasl_step_failed(526),
        krb5_init_context_failed(527),
        krb5_parse_name_flags_failed(528),
        krb5_cc_resolve_failed(529),
        krb5_kt_resolve_failed(530),
        krb5_get_init_creds_keytab_failed(531),
        krb5_get_init_creds_opt_alloc_failed(532),
        krb5_get_init_creds_opt_set_out_ccache_failed(533),
        krb5_get_renewed_creds_failed(534),
        krb5_cc_store_cred_failed(535),
        krb5_realm_not_found(536),
        krb5_conf_file_open_failed(537),
        tmp_krb5_conf_file_open_failed(538),
        krb5_conf_file_close_failed(539),
        tmp_krb5_conf_file_close_failed(540),
        krb5_conf_file_lock_failed(541),
        tmp_krb5_conf_file_lock_failed(542),
        krb5_conf_file_parse_failed(543),
        krb5_conf_file_rename_failed(544),
        unknown_hdfs_querydco_type(545),
        malformed_hdfs_querydco_type(546),
        missing_hdfs_querydco_kdc_host(547),
        invalid_hdfs_querydco_kdc_host(548),
        missing_hdfs_querydco_kdc_port(549),
        invalid_hdfs_querydco_kdc_port(550),
        missing_hdfs_querydco_keytab_file_path(551),
        invalid_hdfs_querydco_keytab_file_path(552),
        missing_hdfs_querydco_realm(553),
        invalid_hdfs_querydco_realm(554),
        missing_hdfs_querydco_principal(555),
        invalid_hdfs_querydco_principal(556),
        missing_hdfs_querydco_service_id(557),
        invalid_hdfs_querydco_service_id(558),
        hdfs_sasl_rpc_failed(559),
        hdfs_receive_complete_packet_packet_too_big(560),
        hdfs_rpc_cache_not_found(561),
        hdfs_rpc_reqs_list_populate_failed(562),
        hdfs_rpc_send_null_cc(563),
        hdfs_rpc_send_busy(564),
        hdfs_rpc_send_strdup_failed(565),
        hdfs_rpc_send_queue_put_failed(566),
        hdfs_rpc_lookup_not_found(567),
        hdfs_rpc_duplicate_nn_cache(568),
        hdfs_rpc_add_nn_to_cache_list_put_failed(569),
        hdfs_rpc_invalid_callid(570),
        hdfs_rpc_send_unknown_method(571),
        hdfs_dco_no_free_vm_ctxt(572),
        hdfs_dco_vm_init_failed(573),
        hdfs_setsockopt_tcpnodelay_failed(574),
        hdfs_rpc_send_invalid_rpc_cmd(575),
        hdfs_rpc_ticket_expiry_recovery_failed(576),
        hdfs_rpc_told_to_disconnect(577),
        hdfs_conn_null_cc(578),
        hdfs_leaseowner_list_put_failed(579),
        hdfs_leaseowner_list_remove_failed(580),
        container_map_open_failed(581),
        ioctl_get_container_manifest_failed(582),
        kerb_authorization_exception_in_authorization_exception(583),
        hdfs_get_server_defs_null_resp(584),
        hdfs_setsockopt_linger_failed(585),
        hdfs_socket_send_failed_epipe(586),
        hdfs_rpc_responses_null_cc(587),
        hdfs_rpc_responses_null_req(588),
        hdfs_rpc_responses_null_req_cb(589),
        hdfs_rpc_resp_cannot_unpack_rpc_hdr(590),
        hdfs_invalid_replication_factor(591),
        hdfs_invalid_block_size(592),
        bdfs_erl_element_bdfs_id_failed(593),
        invalid_bdfs_id_str(594),
        bdfs_erl_element_tenant_id_failed(595),
        invalid_tenant_id_str(596),
        missing_tenant_and_vm_ids(597),
        sem_trywait_failed_for_copy_keytab(598),
        keytab_copy_to_host_timedout(599),
        hdfs_get_server_defaults_null_resp(600),
        hdfs_get_server_defaults_bad_resp_params(601),
        hdfs_copy_keytab_no_response(602),
        hdfs_copy_keytab_no_response_atom(603),
        hdfs_copy_keytab_no_response_err_str(604),
        hdfs_copy_keytab_error_response(605),
        hdfs_copy_keytab_bad_path(606),
        hdfs_not_yet_replicated(607),
        invalid_kdc_host(608),
        invalid_kdc_port(609),
        hdfs_info_user_is_null(610),
        hdfs_dataxfer_secondary_error(611),
        hdfs_not_replicated_yet(612),
        hdfs_rw_nn_op_retries_list_init_failed(613),
        hdfs_rw_nn_op_retries_list_put_failed(614),
        hdfs_null_dco_name(615),
        bdfs_vm_streaming_buffers_below_reserve(616),
        hdfs_rw_list_put_on_reqs_locating_block_failed(617),
        bdfs_mount_fs_null_dco_name(618),
        hdfs_socket_send_conn_timed_out(619),
        bdfs_null_bic(620),
        hdfs_protobuf_version_mismatch(621),
        hdfs_is_file_closed_false(622),
        missing_readonly_flag(623),
        krb5_call_to_system_failed(624),
        hdfs_null_keytab_file_name(625),
        localfile_set_permission_failed(626),
        hdfs_primary_eq_backup_nn(627),
        switch_retry_count_exceeded(628),
        bdfs_invalid_dco_name(629),
        hdfs_invalid_dc(630),
        hdfs_get_delegation_token_error(631),
        hdfs_sasl_client_base64_failed(632),
        hdfs_enable_security_no_credential_token(633),
        hdfs_get_token_not_passthrough_dtap(634),
        hdfs_use_token_not_match_service(635),
        hdfs_use_kerberos_not_match_realm(636),
        krb5_save_creds_failed(637),
        hdfs_rw_add_block_resp_out_of_range(638),
        hdfs_sasl_cannot_decode_response(639),
        hdfs_dataxfer_get_data_encryption_key_response_null(640),
        hdfs_dataxfer_get_data_encryption_key_null(641),
        hdfs_dataxfer_sasl_failed(642),
        hdfs_dataxfer_init_aes_failed(643),
        hdfs_dataxfer_aes_encryption_failed(644),
        hdfs_dataxfer_aes_decryption_failed(645),
        hdfs_get_ez_for_path_error(646),
        hdfs_access_tde_file_not_passthrough_dtap(647),
        kdc_conf_stale(648),
        hdfs_access_control_exception(649),
        localfile_no_free_lxt(650),
        permission_denied_on_read_only_dco(651),
        hdfs_nn_safe_mode_exception(652),
        hdfs_sasl_encode_failed(653),
        hdfs_dataxfer_read_parse_failed(654),
        hdfs_dataxfer_write_parse_failed(655),
        hdfs_dataxfer_write_ack_error(656),
        hdfs_dataxfer_write_recovery_error(657),
        hdfs_dataxfer_abandon_block_rpc_send_failed(658),
        hdfs_dataxfer_update_pipeline_rpc_send_failed(659),
        hdfs_dataxfer_update_block_for_pipeline_rpc_send_failed(660),
        hdfs_dataxfer_update_block_for_pipeline_has_null_response(661),
        hdfs_rw_locate_block_sem_timed_out(662),
        hdfs_rw_abandon_block_sem_timed_out(663),
        hdfs_rw_update_block_for_pipeline_sem_timed_out(664),
        hdfs_rw_update_pipeline_sem_timed_out(665),
        hdfs_rw_complete_sem_timed_out(666),
        hdfs_java_io_ioexception(667),
        bdfs_cache_bad_flush_on_read(668),
        bdfs_cache_bad_sync_on_read(669),
        localfile_flush_failed(670),
        localfile_sync_failed(671),
        /**
         * The semicolon ends the constant list so that the field, constructor and lookup method
         * below can follow.
         */
        hdfs_rw_bic_flush_or_sync_already_in_progress(672);

        /**
         * Holds the integer code exchanged for this response, independent of declaration order.
         */
        private final int value;

        private CmdResp(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Uses the same linear scan as BdfsCmd.fromValue, over a much longer list. A code that
         * falls in one of the gaps, such as 17 or 35, returns null rather than throwing.
         */
        public static CmdResp fromValue(int value) {
            for (CmdResp resp: CmdResp.values()) {
                if (resp.getValue() == value) {
                    return resp;
                }
            }
            return null;
        }
    }

    /**
     * Copied from the BdfsMemoryMappedFile singleton during Initialize. It is passed into every
     * reader and writer that open creates. Until Initialize runs it holds the int default of 0.
     */
    private int mmapFileIndex;
    /**
     * Set during Initialize from the mount register entry. Within this class it is only read by
     * the debug message in close, because the executor is built straight from the same
     * mountPointInfo.mountIdx.
     */
    private int mountIdx;
    /**
     * Captured once in the constructor, so raising or lowering the log level later does not change
     * it for an existing instance. It guards the String.format calls so debug messages are not
     * built when they would be discarded.
     */
    private boolean DEBUG = false;
    /**
     * The URI authority, or an empty string when the URI has none. getAuthority returns it, and
     * getBlockLocations sends it to the executor as an argument.
     */
    private String mountPoint;
    /**
     * Supplied by Initialize and passed unchanged to each reader and writer created by open.
     */
    private FileSystem.Statistics statistics;
    /**
     * Created per Initialize for this mount's index. It stays null before Initialize, so any
     * executor-backed method called earlier throws NullPointerException.
     */
    private ExecuteCommand executor;

    /**
     * Only sets the DEBUG flag. All real setup waits for Initialize, so a freshly constructed
     * instance cannot run commands yet.
     */
    public BdfsServerMmap() {
        // Used only for logging
        if (LOG.isDebugEnabled()) { 
            DEBUG = true;
        }
    }

    /**
     * Returns the index cached by Initialize, or 0 if Initialize has not run.
     */
    @Override
    public int getMmapFileIndex() {
        return mmapFileIndex;
    }

    @Override
    public synchronized Object open(String filePath, int mode) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        if (mode == OPEN_MODE_RO) {
            // When the encryption flag is set, the reader receives the whole mapping info object.
            // Otherwise it receives only respBufInfoIdx, which is the response buffer index.
            ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = executor.openIO(BdfsCmd.bdfs_open_ro, filePath);
            if (bufinfoMappingInfo.enableFileEncryption) {
                reader = new InputStreamReader(mmapFileIndex, bufinfoMappingInfo, filePath, statistics);   
            } else {
                reader = new InputStreamReader(mmapFileIndex, bufinfoMappingInfo.respBufInfoIdx, filePath, statistics);
            }
            // Registration happens only after construction succeeds. If the reader constructor
            // throws, nothing is registered and the exception propagates.
            MountRegistrationHandler.getInstance().registerInputStream(reader);
            return reader;
        } else if (mode == OPEN_MODE_WO) {
            // Carries only the path, with no permission, replication or size arguments. The
            // creation overload below is the one that sends those values.
            ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = executor.openIO(BdfsCmd.bdfs_open_wo, filePath);
            // Uses the same encryption split as the read branch: the full mapping info when the
            // flag is set, otherwise just the buffer index.
            if (bufinfoMappingInfo.enableFileEncryption) {
                writer = new OutputStreamWriter(mmapFileIndex, bufinfoMappingInfo, filePath, statistics);
            } else {
                writer = new OutputStreamWriter(mmapFileIndex, bufinfoMappingInfo.respBufInfoIdx, filePath, statistics);
            }
            MountRegistrationHandler.getInstance().registerOutputStream(writer);
            return writer;
        }
        // Any mode other than the two open constants reaches this point. It is logged and then
        // rejected with an IOException carrying the same message, and no command is sent to the
        // executor.
        LOG.error(String.format("Invalid open mode: %d", mode));
        throw new IOException(String.format("Invalid open mode: %d", mode));
    }

    @Override
    public synchronized Object open(String filePath, int mode, short permission, short replication, int bufferSize, long blockSize) throws IOException {
        OutputStreamWriter writer = null;
        if (mode == OPEN_MODE_WO) {
            // The strings are sent in the order permission, replication, blockSize, bufferSize,
            // which differs from the parameter order where bufferSize comes before blockSize.
            // Permission 0644 arrives as the short 420 and is sent as "420", not in octal form.
            ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = executor.openIO(BdfsCmd.bdfs_open_wo, filePath,
                    String.valueOf(permission), String.valueOf(replication), String.valueOf(blockSize), String.valueOf(bufferSize));
            // Chooses between the two writer constructors in the same way as the plain write open.
            if (bufinfoMappingInfo.enableFileEncryption) {
                writer = new OutputStreamWriter(mmapFileIndex, bufinfoMappingInfo, filePath, statistics);
            } else {
                writer = new OutputStreamWriter(mmapFileIndex, bufinfoMappingInfo.respBufInfoIdx, filePath, statistics);
            }
            MountRegistrationHandler.getInstance().registerOutputStream(writer);
            return writer;
        }

        // This branch covers every mode except OPEN_MODE_WO. The message says "for creation" so it
        // can be told apart from the other overload's error.
        LOG.error(String.format("Invalid open mode (for creation): %d", mode));
        throw new IOException(String.format("Invalid open mode (for creation): %d", mode));
    }

    @Override
    public synchronized void rename(String src, String dst) throws IOException	{
        sendToServerGetResponse(BdfsCmd.bdfs_rename, src, dst);
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        sendToServerGetResponse(BdfsCmd.bdfs_delete_file, path);
    }

    @Override
    public synchronized void delete_dir(String path) throws IOException {
        sendToServerGetResponse(BdfsCmd.bdfs_delete_dir, path);
    }

    @Override
    public synchronized void mkdirs(String path, short permission) throws IOException {
        sendToServerGetResponse(BdfsCmd.bdfs_make_dir, path, String.valueOf(permission));
    }

    /**
     * Not synchronized itself, but every caller (rename, delete, delete_dir, mkdirs,
     * setPermission, setOwner) is synchronized, so it always runs under the instance lock.
     */
    private void sendToServerGetResponse(BdfsCmd command, String... args) throws IOException {
        executor.executeCommand(command, args);
    }

    @Override
    public synchronized void close() throws IOException {
        if (DEBUG) {
            LOG.debug("BDFS close called. mountIdx:"+mountIdx);
        }
        executor.close();
    }

    @Override
    public synchronized void Initialize(URI uri, String peer, String registerPath, FileSystem.Statistics statistics) throws IOException {
        String mountpoint = uri.getAuthority();
        if (mountpoint == null) mountpoint = "";
        if (DEBUG) {
            LOG.debug(String.format("Initializing the BdfsServerMmap instance. URI:%s mountpoint:%s", uri, mountpoint));
        }
        this.statistics = statistics;
        // Reading the index right after initialize ensures that every stream opened later shares
        // the index of the singleton's mapped file.
        BdfsMemoryMappedFile.getInstance().initialize();
        mmapFileIndex = BdfsMemoryMappedFile.getInstance().getMmapFileIndex();
        MountRegister.MountPointInfo mountPointInfo = MountRegister.getInstance().getMountPoint(mountpoint);
        // Keeps the index only for logging. The executor below takes the same value directly from
        // mountPointInfo.
        mountIdx = mountPointInfo.mountIdx;
        mountPoint = mountpoint;
        // Create the command executor for this mount point
        executor = new ExecuteCommand(mountPointInfo.mountIdx);
    }

    @Override
    public synchronized FileStatus getFileStatus(String filePath) throws IOException {
        return executor.getFileStatus(BdfsCmd.bdfs_get_filestatus, filePath);
    }

    /**
     * Copies the executor's set into a TreeSet, so names come back sorted in natural String order
     * with duplicates removed. For example, {"b", "a"} returns ["a", "b"]. It is not synchronized
     * itself, and its only caller, listStatus, is.
     */
    private String[] getElementList(BdfsCmd command, String... args) throws IOException {
        Set<String> contents = new TreeSet<String>();
        Set<String> itemsList = executor.getElementList(command, args);
        // Skips addAll when the executor returns an empty set. The result is then an empty
        // TreeSet.
        if (!itemsList.isEmpty()) {
            contents.addAll(itemsList);
        }
        // Passing a zero-length array lets toArray allocate one of the exact size. An empty
        // listing therefore gives a zero-length array, not null.
        String[] retArray = contents.toArray(new String[0]);
        if (DEBUG) {
            LOG.debug(String.format("Returned element list:%s", Arrays.toString(retArray)));
        }
        return retArray;
    }

    @Override
    public String getAuthority() {
        return mountPoint;
    }

    @Override
    public synchronized String[] listStatus(String path) throws IOException {
        return getElementList(BdfsCmd.bdfs_list_filestatus, path);
    }

    @Override
    public synchronized BlockLocation[] getBlockLocations(String filePath, long start, long len)
            throws IOException {
        if (DEBUG) {
            LOG.debug(String.format(
                    "getBlocklocations method called. filePath:%s offset:%d len:%d",
                    filePath, start, len));
        }
        return executor.getBlockLocations(BdfsCmd.bdfs_get_block_locations, filePath, mountPoint, Long.toString(start), Long.toString(len));
    }

    @Override
    public synchronized boolean isFileClosed(String filePath) throws IOException {
        return executor.isFileClosed(BdfsCmd.bdfs_is_file_closed, filePath);
    }

    @Override
    public synchronized void setPermission(String path, short permission) throws IOException {
        sendToServerGetResponse(BdfsCmd.bdfs_set_permission, path, String.valueOf(permission));
    }

    @Override
    public synchronized void setOwner(String path, String username, String groupname) throws IOException {
        sendToServerGetResponse(BdfsCmd.bdfs_set_owner, path, username, groupname);
    }

    @Override
    public synchronized FsServerDefaults getServerDefaults(String path) throws IOException {
        return executor.getServerDefaults(BdfsCmd.bdfs_get_server_defaults, path);
    }

    @Override
    public synchronized boolean setReplication(String path, short replication) throws IOException {
        return executor.setReplication(BdfsCmd.bdfs_set_replication, path, replication);
    }

    @Override
    public synchronized Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException {
        return executor.getDelegationToken(BdfsCmd.bdfs_get_delegation_token, renewer);
    }

    @Override
    public synchronized String getEZForPath(String src) throws IOException {
        return executor.getEZForPath(BdfsCmd.bdfs_get_ez_for_path, src);
    }


    public static void main(String[] args) throws Exception {
        URI uri = URI.create("dtap:///user/root/test");
        System.out.println(uri + "::" + uri.getPath());
    }

}
