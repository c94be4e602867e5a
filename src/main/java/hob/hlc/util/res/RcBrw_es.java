/*
 * Supplies the Spanish texts for the keys the other language bundles also define. Each entry is
 * added with put inside getContents, which is final, so a subclass cannot replace the table.
 */
package hob.hlc.util.res;

import hob.tools.HashtableResourceBundle;

public class RcBrw_es extends HashtableResourceBundle
{
	protected final void getContents()
	{			
		put("\u0100",  					"Aceptar");
		put("\u0102", 					"Cancelar");
		put("\u0101", 					"Ayuda");
		put("\u0103", 				"Seleccionar");
		put("\u0110", 		 		"Mensaje");
		
		// Leading and trailing spaces in values such as this one are stored exactly as written.
		put("\u1000", 			"Seleccionar elemento ");
		put("\u1010", 			" Jerarquía de Organización");
		put("\u1011", 			" Contenido de ");
		
		put("\u1050", 		"Este es un usuario/objeto.");
		put("\u1051", 		"Este es un grupo .");
		put("\u1052", 		"Este es un contenedor.");
		put("\u1053", 		"Esta es una unidad organizacional.");
		put("\u1054", 		"Esta es una organización.");
		put("\u1055", 		"Esto es <desconocido >.");
		put("\u1056", 		"Esto es <no verificado>.");
		
		put("\ua000",  				"<null>-Puntero: ");
	
		put("\ub4fd",    		"Error Interno:\n");
		put("\ub4fe",    		"<null>-Puntero:\n");
		put("\ub4ff",	     		"Disculpe:  Está en construcción...");
		
		put("\uc010",  		"Navegar está solamente soportado en conjunción con la Administración HOB EA.");
		// The "\n" breaks and the {0} and {1} placeholders sit at the same places as in the other
		// bundles under this key.
		put("\uc011",  		"¡Tipo de elemento!\n\"{0}\" debe ser uno de los tipos siguientes:\n{1}\nSeleccione un tipo propio .");
		put("\uc012",  		"\nNo será seleccionado.");
		put("\uc013",  		"Seleccione un elemento.");
		put("\uc014",  		"Solamente un elemento es permitido.");
		
		put("\uc015",     			"El archivo ya existe.\n¿Sobreescribir?");
		
		put("\uc016",		    "Seleccione elemento destino para los usuarios");
		put("\uc017",		    "Seleccione elemento destino para el grupo");
		put("\uc018",			"Seleccione el contenedor donde los usuarios serán agregados.");
		put("\uc019",		"Seleccione el contenedor/grupo de destino para el grupo que los usuarios serán asignados como miembros.");
		put("\uc01a",		"Filtro busqueda:");
		put("\uc01b",   	"HOB Enterprise Access: Cargando datos...");
		// This is the same text as the key before it, plus a {0} placeholder.
		put("\uc01c",   	"HOB Enterprise Access: Cargando datos... ({0})");
		
		// HELPBASE is a relative path ending in a slash.
		put("HELPBASE",				"help/en/entpradmin/Content/");
	}
}
