package emds.epi.impl.baseservice;

/**
 * Hilfsklasse für die Implementierungen des {@link EnvironmentSettingsService}.
 * 
 *
 */
public class EnvironmentSettingsServiceHelper {

	/**
	 * Entfernt alles ab dem ersten "." zum extrahieren des Gruppennamen.
	 * Ohne "." wird "global" geliefert.
	 * 
	 * z.B.: test1.lalal
	 * 
	 * wird zu test1
	 * 
	 * @param parameter der Name des Parameters
	 * @return der Gruppenname
	 */
	public static String extractGroupName(String parameter) {
		// Index 0 counts as no group: ".x" gives global, as does "x".
		int index = parameter.indexOf(".");
		if (index>0) {
			return parameter.substring(0, index);
		} else {
			return "global"; //$NON-NLS-1$
		}
	}

	/**
	 * Entfernt alles bis zum ersten "." zum extrahieren des Parameternamen (ohne Gruppe).
	 * 
	 * z.B.: test1.lalal
	 * 
	 * wird zu lalal
	 * 
	 * @param parameter der Name des Parameters
	 * @return der Parametername
	 */
	public static String extractParameterName(String parameter) {
		// Without a dot indexOf is -1, so the whole name is returned. "a.b.c" gives "b.c".
		int index = parameter.indexOf(".");
		return parameter.substring(index+1);
	}
	
	/**
	 * Methoden zur Analyse des Typs des Wertes des Umgebungsparameters
	 * aus entsprechenden Zeichenketten.
	 * 
	 * @param value Wert des Umgebungsparameters
	 * @return 
	 * 		<TABLE border="1">		
	 * 			<TR><TD>Typ</TD><TD>Bedeutung</TD></TR>
	 * 			<TR><TD>TIME</TD><TD>Uhrzeit im Format hh:mm</TD></TR>
	 * 			<TR><TD>PERIOD</TD><TD>Zeitraum im Format n,Einheit (MILLISECOND, SECOND, MINUTE, HOUR, DAY)</TD></TR>
	 * 			<TR><TD>BOOLEAN</TD><TD>true oder false</TD></TR>
	 * 			<TR><TD>INT</TD><TD>integer</TD></TR>
	 * 			<TR><TD>STRING</TD><TD>sonst</TD></TR>
	 * 		</TABLE>
	 */
	public static String analyseValueType(String value) {
		if(value == null) {
			return "STRING";
		}
		// Case-sensitive: TRUE is not BOOLEAN.
		if(value.equals("true") || value.equals("false")) {
			return "BOOLEAN";
		} else {
			// Checked before TIME and PERIOD, so 12 is INT. A value out of int range falls
			// through.
			try {
				Integer.parseInt(value);
				return "INT";
			} catch (Exception e1) {
				//Nicht int
				String[] parts = value.split(":");
				// Both parts must parse and be in range: 23:59 is TIME, 24:00 is STRING.
				if(parts.length == 2) {
					try {
						int hour = Integer.parseInt(parts[0]);
						int minute = Integer.parseInt(parts[1]);
						if (hour>=0 && hour<24 && minute>=0 && minute<60) {
							return "TIME";
						}
					} catch(Exception e) {
						//Nicht time
					}
				}
				parts = value.split(",");
				// The amount must be positive and the unit upper case. 5,SECOND is PERIOD;
				// 0,SECOND and 5,second are STRING.
				if(parts.length == 2) {
					try {
						int time = Integer.parseInt(parts[0]);
						if(time>0 && (parts[1].equals("MILLISECOND") || parts[1].equals("SECOND") || parts[1].equals("MINUTE")  || parts[1].equals("HOUR") || parts[1].equals("DAY"))) {
							return "PERIOD";
						}
					} catch (Exception e) {
						return "STRING";
					}
				} 				
			} 
		}
		return "STRING";
		
	}	
}
