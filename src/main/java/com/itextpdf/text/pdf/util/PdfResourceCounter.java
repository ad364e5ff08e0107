/*
 * Collects the objects reachable from a starting PDF object, keyed by indirect-reference number,
 * and totals the serialized size of those objects. The constructor walks the graph at once, so
 * getResources and getLength see the finished map.
 */
package com.itextpdf.text.pdf.util;

import com.itextpdf.text.pdf.PRIndirectReference;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PdfResourceCounter {
	
	protected Map<Integer, PdfObject> resources = new HashMap<Integer, PdfObject>(); 
	
	protected PdfObject root;
	
	public PdfResourceCounter(PdfObject object) {
		root = object;
		process(object);
	}
	
	protected final void process(PdfObject object) {
		PRIndirectReference ref = object.getIndRef();
		// HashMap.put returns null only for a new number, so each indirect object is followed
		// once, which stops cycles; direct objects with no reference are always followed.
		if (ref == null || resources.put(ref.getNumber(), object) == null) {
			loopOver(object);
		}
	}
	
	protected final void loopOver(PdfObject object) {
		switch (object.type()) {
		case PdfObject.DICTIONARY:
		case PdfObject.STREAM:
			PdfDictionary dict = (PdfDictionary) object;
			// Reads as isPages() or (isPage() and not root): page-tree nodes and pages other than
			// the root stay in the map if indirect, but their children are not followed.
			if (dict.isPages() || dict.isPage() && object != root) return;
			for (PdfName name : dict.getKeys()) {
				process(dict.getDirectObject(name));
			}
			break;
		case PdfObject.ARRAY:
			PdfArray array = (PdfArray) object;
			for (int i = 0; i < array.size(); i++) {
				process(array.getDirectObject(i));
			}
			break;
		}
	}

	public Map<Integer, PdfObject> getResources() {
		return resources;
	}
	
	public long getLength(Map<Integer, PdfObject> res) throws IOException {
		// Sums bytes for objects whose numbers are absent from res, or for all of them when res is
		// null; resources {5,7,9} with res {7} counts objects 5 and 9.
		long tot = 0;
		for (int ref : resources.keySet()) {
			if (res == null || !res.containsKey(ref)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				resources.get(ref).toPdf(null, baos);
				tot += baos.size();
			}
		}
		return tot;
	}
}
