package fr.fenvavio.ui.agenda.model;

import java.util.HashMap;

// analyse le corps d'un événement de l'agenda : entrées "clé=valeur" séparées par des retours
// à la ligne ou des balises HTML
public class TaskEventBodyParser {

	public static HashMap<String, String> parseEventBody(String eventBody) {
		HashMap<String, String> attributes = new HashMap<>();
		for (String piece : eventBody.split("<[^>]*>|\\r\\n|\\r|\\n")) {
			int index = piece.indexOf('=');
			// un morceau sans '=' est ignoré
			if (index < 0)
				continue;
			attributes.put(piece.substring(0, index).trim(), piece.substring(index + 1).trim());
		}
		return attributes;
	}
}
