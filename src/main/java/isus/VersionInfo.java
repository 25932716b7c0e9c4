package isus;

/**
 * VersionInfo is a utility to display the version number
 * of ISUS
 */
public final class VersionInfo {

	public static void main(String[] args) {
	
		System.out.println("isus [Version 11.0.76016]");
		
	}
}
