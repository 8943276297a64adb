/*
 * Storage operations the handlers call: personal and public listing, lookup, creation returning
 * the new ID, update, and deletion with a forced flag.
 */
package com.ibm.bi.content.appres.palettes;

import java.util.List;

public interface PaletteRepository {
	public List<Palette> listPersonal() throws Exception;
	public Palette getPalette(String documentId) throws Exception;
	public void deletePalette(String documentId, boolean forced) throws Exception;
	public String create(Palette palette) throws Exception;
	public void update(Palette palette) throws Exception;
	public List<Palette> listPublic();
}
