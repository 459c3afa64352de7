/*
 * Checks at construction that a properties file exists for a dotted key, first on disk under
 * getConfigBase and then as a classpath resource, throwing if neither is found.
 */
package meldevel.admin.server;

import com.meldevel.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DefaultEntityProcessor extends AppEntityProcessor {
  private String mstrPassedKey;

  public DefaultEntityProcessor(String strPassedKey) throws Exception {
    setPassedKey(strPassedKey);
    String strProperties = getConfigBase() + getKey() + ".properties";
    File fProperties = new File(strProperties);
    if (!fProperties.exists()) {
      // The stream is opened only to test that the resource exists and is closed at once.
      InputStream in = getClass().getClassLoader().getResourceAsStream(strProperties);
      if (in == null) {
        throw new Exception("File or resource " + strProperties + " not found");
      }
      try {
        in.close();
      }
      catch (IOException e) {}
    } 
  }

  public String getKey() {
    // For example, "a.b.c" becomes "a/b/c".
    return StringUtil.replaceAll(getPassedKey(), ".", "/");
  }

  public String getPassedKey() {
    return this.mstrPassedKey;
  }

  public void setPassedKey(String strPassedKey) {
    this.mstrPassedKey = strPassedKey;
  }
}
