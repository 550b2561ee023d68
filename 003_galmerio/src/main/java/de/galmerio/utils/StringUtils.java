package de.galmerio.utils;

public class StringUtils {

    /**
     * Only null is replaced; an empty string is returned unchanged.
     */
    public static String nvl(String validate,String whenNull){
    	return (validate==null)?whenNull:validate;
    }
    
    public static String nullToBlank(String validate){
    	return (validate==null)?"":validate;
    }

    /**
     * Replaces every occurrence of the literal text search in source by replacement.
     */
    public static String replaceString(String source, String search, String replacement){
    	return (source==null)?null:source.replace(search, replacement);
    }
    
}
