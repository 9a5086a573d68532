/*
 * STAND-IN for the host's JNI library libjni_memq_cnode.so, which cannot be had here. It holds only
 * the native member the client calls, MountRegister.initContext: it maps the POSIX shared-memory
 * object of that name (made by the BDFS daemon's stand-in) and hands it back as a direct ByteBuffer.
 * The build compiles it to target/native/; stubs/bdfs-env --k8s puts it at Utils.SO_LIBRARY_PATH.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL Java_com_norvonex_hadoop_bdfs_MountRegister_initContext(JNIEnv *env, jclass cls, jstring name, jint debug)
{
    char path[512];
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(path, sizeof path, "/%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);

    struct stat st;
    void *memory = MAP_FAILED;
    int fd = shm_open(path, O_RDWR, 0);
    if (fd >= 0 && fstat(fd, &st) == 0)
        memory = mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    if (fd >= 0)
        close(fd);
    if (memory == MAP_FAILED) {
        char message[600];
        snprintf(message, sizeof message, "cannot map the shared memory %s", path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return NULL;
    }
    if (debug)
        fprintf(stderr, "initContext %s: %lld bytes\n", path, (long long) st.st_size);
    return (*env)->NewDirectByteBuffer(env, memory, st.st_size);
}
