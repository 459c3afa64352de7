// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.dictionary;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

// A java.util.Properties file whose dotted names form the tree
public class Dictionary {
	private Properties mprp = new Properties();

	public Dictionary(String strFile) throws Exception {
		try (InputStream in = new FileInputStream(strFile)) {
			mprp.load(in);
		}
	}

	public String getString(String strName) {
		return mprp.getProperty(strName);
	}

	public DictionaryNode getChild(String strPrefix) {
		DictionaryNode ndReturn = new DictionaryNode();
		ndReturn.mstrName = strPrefix;
		for (String strName : mprp.stringPropertyNames()) {
			if (strName.startsWith(strPrefix + ".")) {
				DictionaryNode nd = new DictionaryNode();
				nd.mstrName = strName.substring(strPrefix.length() + 1);
				nd.mstrValue = mprp.getProperty(strName);
				ndReturn.mvtChild.add(nd);
			}
		}
		return ndReturn;
	}
}
