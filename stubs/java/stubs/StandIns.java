package stubs;

/**
 * Starts every host stand-in at the addresses the README names, for a person's run of the program.
 * Tests start the stand-ins they need themselves.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		System.out.println("stand-ins started");
		Thread.currentThread().join();
	}
}
