package games.welderix.mergeracer.resources;

public final class R {
	
	 public static final class raw {
		 public static final int coin=0x7f050000;
	}
	
	
}
