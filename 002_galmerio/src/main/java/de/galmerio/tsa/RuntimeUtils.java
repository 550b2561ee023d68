package de.galmerio.tsa;

import java.sql.SQLException;

import oracle.sql.ARRAY;

/**
 * Contains runtime utility methods.
 *
 */
public class RuntimeUtils {
   /**
    * Converts a ARRAY object into a java array of Strings.
    *
    * @param inArray the ARRAY object to convert; its first element is converted
    * @return a String[] array created from the first ARRAY object passed in;
    * null if the elements of the ARRAY object cannot be read.
    */
   public static String[] convertARRAY(ARRAY[] inArray) {
      // Only the first element is read. A null or empty array throws rather than returning null,
      // and the cast fails unless the elements come back as strings.
      try{
         return (String[]) inArray[0].getArray();
      }
      catch (SQLException sqle) {
         return null;
      }
   }

}
