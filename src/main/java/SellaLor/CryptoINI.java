/*
 * Lazily loads two key/value files from the process working directory and caches each in a static
 * field, so every instance and caller shares one loaded copy. The instance lookup reads jmw.ini,
 * and the static lookup reads conf.properties and falls back to a caller-supplied default.
 */
package SellaLor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class CryptoINI
{
  private static Properties oids = null;
  private static Properties names = null;
  private static Properties prop = null;
  private static Properties conf = null;

  public String getProperties(String key) throws IOException
  {
    if (prop == null) {
      Properties loaded = new Properties();
      String file = System.getProperty("user.dir") + File.separator + "jmw.ini";
      try
      {
        FileInputStream in = new FileInputStream(file);
        loaded.load(in);
        in.close();
        // The cache is set only after a successful load, so a failed read leaves it null and the
        // next call tries the file again.
        prop = loaded;
      }
      catch (IOException ex) {
        System.out.println("找不到配置文件：" + file);
        throw ex;
      }

    }

    return prop.getProperty(key);
  }

  public static String getProperties(String key, String value) throws Exception
  {
    if (conf == null) {
      Properties loaded = new Properties();
      String file = System.getProperty("user.dir") + File.separator + "conf.properties";
      try {
        FileInputStream in = new FileInputStream(file);
        loaded.load(in);
        in.close();
        conf = loaded;
      } catch (IOException ex) {
        System.out.println("找不到配置文件：" + file);
        throw new Exception("找不到配置文件：" + file);
      }
    }
    // Returns value when key is absent from conf.properties, for example ("k", "x") gives "x".
    return conf.getProperty(key, value);
  }
}
