// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.dictionary;

import java.util.Vector;

public class DictionaryNode {
	public String mstrName;
	public String mstrValue;
	public Vector<DictionaryNode> mvtChild = new Vector<>();

	public String getString(String strName) {
		for (DictionaryNode nd : mvtChild)
			if (nd.mstrName.equals(strName))
				return nd.mstrValue;
		return null;
	}
}
