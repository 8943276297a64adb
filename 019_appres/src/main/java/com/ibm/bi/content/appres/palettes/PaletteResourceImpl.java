/*
 * Carries out the palette operations for one collection on top of a PaletteRepository and returns
 * ResponseBuilders, leaving the caller to call build(). Lists answer 200 with a generic list
 * entity, create answers 201 with a Location header, delete answers 204 or 409, and update answers
 * 200 or 400.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

public class PaletteResourceImpl {

	private final PaletteRepository paletteRepository;
	private final DocTypeInfo docTypeInfo;

	@Inject public PaletteResourceImpl(PaletteRepository paletteRepository, DocTypeInfo docTypeInfo) {
		this.paletteRepository = paletteRepository;
		this.docTypeInfo = docTypeInfo;
	}
	
	ResponseBuilder listMyPalettes() throws Exception {
		List<Palette> palettes = paletteRepository.listPersonal();
		return Response.ok().entity(makeListPaletteEntity(palettes));
	}

	ResponseBuilder listPublicPalettes() throws Exception {
		List<Palette> palettes = paletteRepository.listPublic();
		return Response.ok().entity(makeListPaletteEntity(palettes));
	}

	static GenericEntity<List<Palette>> makeListPaletteEntity(final List<Palette> palettes) {
		// anonymous subclass keeps the generic list type for the entity writer
		return new GenericEntity<List<Palette>>(palettes) { };
	}

	ResponseBuilder createMyPalette(String baseUrl, Palette palette) throws Exception {
		String docid = paletteRepository.create(palette);
		return Response.status(Status.CREATED)
			.header("location", makeLocation(baseUrl, docid));
	}

	private String makeLocation(String baseUrl, String docid) {
		return String.format("%s/%s/%s", baseUrl, docTypeInfo.getCollectionName(), docid);
	}

	public ResponseBuilder getPalette(String documentId) throws Exception {
		Palette palette = paletteRepository.getPalette(documentId);
		// A Palette entity is the type PaletteProvider.writeTo handles, and it wraps the palette
		// under "data".
		return Response.ok(palette);
	}

	public ResponseBuilder deletePalette(String documentId, boolean forced) throws Exception {
		try {
			paletteRepository.deletePalette(documentId, forced);
			return Response.noContent(); // 204
		} catch (ReferencesPreventDeleteException rpdx) {
			JsonObject error = new JsonObject();
			error.put("errors", new JsonArray(
				new Object [] { "references from other objects prevent deletion." }));
			error.put("referers", rpdx.getReferers());
			return Response.status(Status.CONFLICT).entity(error); // 409 Conflict
		}
	}

	public ResponseBuilder updatePalette(String documentId, Palette palette) throws Exception {
		// The ID check runs before the repository call, so a rejected ID leaves storage untouched
		// and yields a 400 with no body.
		if (!palette.setDocumentIdNoClobber(documentId)) {
			return Response.status(Status.BAD_REQUEST);
		}
		paletteRepository.update(palette);
		return Response.ok();
	}
}
