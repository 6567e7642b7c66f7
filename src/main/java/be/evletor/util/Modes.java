/*
 * String codes for transport mode filters; BUS_AND_NOCTIS has a code of its own and is not built
 * from BUS and NOCTIS.
 */
package be.evletor.util;

public class Modes
{
	public static final String ALL 				= "ALL";
	public static final String BUS 				= "B";
	public static final String TRAM 			= "T";
	public static final String METRO 			= "M";
	public static final String BUS_AND_NOCTIS 	= "BN";
	public static final String NOCTIS 			= "N";
}
