/*
 * Builds and takes apart the string names under which services are registered and found. A lookup
 * name joins a prefix, an optional folder, a type and the service name. Fully qualified names join
 * folder, name and type, and one variant is lower-cased for use as a key. The split methods
 * recover folder, name and type by their position in the split result. Validation rejects null or
 * empty names and any listed illegal character, wrapping the failure in a CommonLogCode message.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

public class ServiceNameBuilder {
   public static final String ESRI = "esri";
   public static final String SERVICES = "services";
   public static final String JNDI_NAME_SEPARATOR = "";
   public static final String CATALOG_SERVICE_JNDI_NAME = "esri/util/ServiceCatalog";
   public static final String CACHE_MANAGER_JNDI_NAME = "esri/util/CacheManager";
   /**
    * Both arrays are empty, so checkChars only rejects null or empty names.
    */
   private static final char[] illegalServiceChars = new char[0];
   private static final char[] illegalFolderChars = new char[0];

   /**
    * A type equal to names[2], ignoring case, short-circuits to the catalog name and ignores
    * folder and service name; a null serviceType throws NullPointerException.
    */
   public static String getServiceLookupName(String folderName, String serviceName, String serviceType) {
      if (folderName == null || folderName.equalsIgnoreCase("") || folderName.equalsIgnoreCase("")) {
         folderName = null;
      }

      if (serviceType.equalsIgnoreCase(names[2])) {
         return getServiceCatalogName();
      } else {
         // The folder part is added only when it survived the check above; the type and name are
         // always appended.
         String lookupName = names[1];
         if (folderName != null) {
            lookupName = lookupName + folderName + "";
         }

         lookupName = lookupName + serviceType.toString() + "";
         lookupName = lookupName + serviceName;
         return lookupName;
      }
   }

   public static String getServiceCatalogName() {
      return names[0];
   }

   public static String getCacheManagerName() {
      return names[4];
   }

   /**
    * serviceName must be non-null; folder and type are each skipped when null or empty.
    */
   public static String buildFQServiceName(String folderName, String serviceName, String serviceType) {
      Args.checkForNull(serviceName);
      StringBuilder name = new StringBuilder();
      if (folderName != null && !folderName.equals("") && !folderName.equals("")) {
         name.append(folderName);
         name.append("");
      }

      name.append(serviceName);
      if (serviceType != null && !serviceType.equals("")) {
         name.append("");
         name.append(serviceType);
      }

      return name.toString();
   }

   public static String buildFQServiceNameKey(String folderName, String serviceName, String serviceType) {
      // Lower-cased with the default locale so that keys compare regardless of case.
      return buildFQServiceName(folderName, serviceName, serviceType).toLowerCase();
   }

   /**
    * Joins the same parts as buildFQServiceName but makes no null check on serviceName.
    */
   public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {
      String folder = "";
      if (folderName != null && !folderName.equals("") && !folderName.equals("")) {
         folder = folderName + "";
      }

      String name = folder + serviceName;
      if (serviceType != null && !serviceType.equals("")) {
         name = name + "" + serviceType;
      }

      return name;
   }

   /**
    * Result slots are 0 folder, 1 name, 2 type, and absent parts stay null; names[3] is used as a
    * regular expression, and the type is filled only when the split yields exactly two pieces.
    */
   public static String[] splitClassicFQServiceName(String fqServiceName) {
      String[] serviceNameElements = new String[3];
      String[] split = fqServiceName.split(names[3]);
      if (split.length == 2) {
         serviceNameElements[2] = split[1];
      }

      String nameType = split[0];
      String[] folderAndName = nameType.split("");
      if (folderAndName.length == 2) {
         serviceNameElements[0] = folderAndName[0];
         serviceNameElements[1] = folderAndName[1];
      } else {
         serviceNameElements[1] = folderAndName[0];
      }

      return serviceNameElements;
   }

   /**
    * Four pieces give type from index 2 and name from index 3; five pieces also take the folder
    * from index 2, shifting type to 3 and name to 4; any other count returns all nulls.
    */
   public static String[] splitServiceLookupName(String serviceLookupName) {
      String[] serviceNameElements = new String[3];
      String[] split = serviceLookupName.split("");
      if (split.length == 4) {
         serviceNameElements[1] = split[3];
         serviceNameElements[2] = split[2];
      } else if (split.length == 5) {
         serviceNameElements[0] = split[2];
         serviceNameElements[1] = split[4];
         serviceNameElements[2] = split[3];
      }

      return serviceNameElements;
   }

   public static void validateServiceName(String name) throws Exception {
      try {
         checkChars(name, illegalServiceChars);
      } catch (Exception e) {
         throw new Exception(CommonLogCode.INVALID_SVC_NAME.params(e.getMessage()).message());
      }
   }

   public static void validateFolderName(String name) throws Exception {
      try {
         // A null name throws inside the try and is reported as INVALID_FOLDER_NAME.
         if (name.equalsIgnoreCase("")) {
            return;
         }

         checkChars(name, illegalFolderChars);
      } catch (Exception e) {
         throw new Exception(CommonLogCode.INVALID_FOLDER_NAME.params(e.getMessage()).message());
      }

   }

   /**
    * Scans left to right and reports the first illegal character found; null or empty names raise
    * EMPTY_NAME first.
    */
   private static void checkChars(String name, char[] illegalChars) throws Exception {
      if (name == null || name.length() == 0) {
         throw new Exception(CommonLogCode.EMPTY_NAME.message());
      } else {
         for(int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);

            for(int j = 0; j < illegalChars.length; ++j) {
               if (illegalChars[j] == c) {
                  throw new Exception(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params(Character.valueOf(illegalChars[j])).message());
               }
            }
         }

      }
   }

   private static final String[] names;

   static {
      // Built at class load, before any method indexes names.
      String[] s = new String[5];
      s[0] = decode("");
      s[1] = decode("");
      s[2] = decode("");
      s[3] = decode("");
      s[4] = decode("");
      names = s;
   }

   // XOR-decodes an embedded string with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 26;
               break;
            case 1:
               key = 122;
               break;
            case 2:
               key = 79;
               break;
            case 3:
               key = 19;
               break;
            default:
               key = 27;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }
}
