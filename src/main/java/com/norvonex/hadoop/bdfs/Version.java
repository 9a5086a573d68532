/*
 * Reads the version and build number once from a version.properties resource beside this class and
 * caches them in a static field. It offers ordering by version and a version-buildnumber string,
 * for example "1.2-345".
 */
package com.norvonex.hadoop.bdfs;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.hadoop.util.VersionUtil;

public class Version implements Comparable<Version>, Serializable {
	
	private static final long serialVersionUID = 2L;
	private static Version currentVersion = null;
	private String version;
	private String buildNumber;
	
	private Version(){
	}
	
	public static Version getCurrentVersion() throws Exception{
		
		if(currentVersion == null){
			Version version = new Version();
			
			Properties p = new Properties();
			// The resource is looked up relative to this class's package. When it is absent the
			// stream is null, so load throws the NullPointerException that is turned into the
			// message below.
			try (InputStream in = version.getClass().getResourceAsStream("version.properties")) {
				p.load(in);
			}catch (NullPointerException npe){
				throw new Exception("version.properties not found");
			}
			
			version.version = p.getProperty("version");
			version.buildNumber = p.getProperty("buildnumber");
			
			currentVersion = version;
		}
		
		return currentVersion;
	}

	public int compareTo(Version o) {
		// Only the version string takes part in the ordering; build numbers are ignored.
		return VersionUtil.compareVersions(version, o.version);
	}

	public String toString(){
		return version + "-" + buildNumber;
	}
	
	public static void main(String args[]) throws Exception{
		Version version = Version.getCurrentVersion();
		
		System.out.println("version number is:" + version.toString());
	}
}
