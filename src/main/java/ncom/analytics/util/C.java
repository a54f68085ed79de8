/*
 * Static logging helpers: each overload prefixes the message with a bracketed label, such as a tag
 * or a class's simple name, and forwards it to log(String).
 */
package ncom.analytics.util;

public class C {

	protected static String tag = "ncom";
	
	public static void log(String message){
	}

	public static void log(String message, String tag) {
		log("[" + tag + "] " + message);
	}

	public static void log(String message, Class<?> clazz) {
		C.log("[" + clazz.getSimpleName() + "] " + message);
	}
	
	public static void log(String message, Object object) {
		C.log("[" + object.getClass().getSimpleName() + "] " + message);
	}

	public static void log(String message, String label, String tag) {
		log("[" + label + "] " + message);
	}
}
