/*
 * Exposes REST endpoints that list, fetch, create, update and delete documents in the palettes or
 * custom_styles collection, with the path's first segment choosing which. Every handler calls
 * getImplementation with that collection name, delegates to a PaletteResourceImpl and turns its
 * ResponseBuilder into a Response. The component receives the bus suppliers, the current servlet
 * request and a DocTypeInfo made from the collection name, so the same endpoints serve both
 * document types.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.appres.BaseOperationsResource;
import com.ibm.bi.content.appres.palettes.inject.DaggerPaletteResourceComponent;
import com.ibm.bi.content.appres.palettes.inject.PaletteResourceComponent;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The object graph is built anew for each request; the operations themselves
 * live in PaletteResourceImpl.
 */
@Path("/{collectionName:(palettes|custom_styles)}")
@Api(value = "palettes|custom_styles",
	description="Operations on collections of color palette or customStyle generic documents")
public class PaletteResource extends BaseOperationsResource {

	private static final Logger LOG = LoggerFactory.getLogger(PaletteResource.class);
	/**
	 * Service name handed to getTrustedBiBusSupplier when each component is built.
	 */
	private static final String TRUSTED_SVC_NAME = "CONTENT-SERVICE";

	public PaletteResource() {
		super();
	}

	@GET
	@Path("/my")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "Returns list of all my generic docs in the specified collection")
	public Response listMyPalettes(
		@PathParam("collectionName") String collectionName) throws Exception {
		return getImplementation(collectionName).listMyPalettes().build();
	}

	@GET
	@Path("/public")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "Returns list of all public generic docs from the specified collection type")
	public Response listPublicPalettes(
		@PathParam("collectionName") String collectionName) throws Exception 
	{
		return getImplementation(collectionName).listPublicPalettes().build();
	}

	/**
	 * The .* template lets documentId contain slashes. Under JAX-RS matching, the literal /my and
	 * /public paths rank ahead of it, so GET /my lists documents instead of fetching one whose ID
	 * is "my".
	 */
	@GET
	@Path("/{documentId:.*}")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "get a generic doc by id")
	public Response getPalette(
		@PathParam("collectionName") String collectionName,
		@PathParam("documentId") String documentId) throws Exception 
	{
		return getImplementation(collectionName).getPalette(documentId).build();
	}

	@POST
	@Path("/my")
	@Consumes({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "create new personal generic doc in the specified collection")
	public Response createMyPalette(
		@PathParam("collectionName") String collectionName,
		@ApiParam(value = "Palette definition." + 
			"<p> name is required, the rest is optional.") Palette palette) throws Exception {
		// buildBaseURL supplies the prefix that PaletteResourceImpl joins with the collection name
		// and the new ID to form the Location header.
		return getImplementation(collectionName).createMyPalette(buildBaseURL(), palette).build();
	}

	@DELETE
	@Path("/{documentId:.*}")
	@ApiOperation(value = "delete a generic doc by id")
	public Response deletePalette(
		@PathParam("collectionName") String collectionName,
		@PathParam("documentId") String documentId,
		@ApiParam(required=false,
			value = "force deletion even if the palette is referenced")
			@QueryParam(value = "forced") boolean forced) throws Exception 
	{
		// When the query parameter is absent, forced is false, because JAX-RS binds a missing
		// primitive boolean to false.
		return getImplementation(collectionName).deletePalette(documentId, forced).build();
	}

	@PUT
	@Path("/{documentId:.*}")
	@Consumes({MediaType.APPLICATION_JSON})
	@ApiOperation(value = "update a generic doc")
	public Response updatePalette(
		@PathParam("collectionName") String collectionName, 
		@PathParam("documentId") String documentId,
		@ApiParam(value= "document content." +
			"<p> all properties are optional.  Those provided are merged in.")
		Palette palette) throws Exception {
		// The path ID travels separately from the body; PaletteResourceImpl answers 400 if
		// setDocumentIdNoClobber on the palette returns false.
		return getImplementation(collectionName).updatePalette(documentId, palette).build();
	}

	/**
	 * Builds a fresh Dagger component on every call. DocTypeInfo.make(collectionName) gives the
	 * graph its collection-specific type information, which PaletteResourceImpl also uses to build
	 * Location URLs.
	 */
	PaletteResourceImpl getImplementation(String collectionName) {
		PaletteResourceComponent comp = DaggerPaletteResourceComponent.builder()
			.biBusSupplier(getBiBusSupplier())
			.trustedBiBusSupplier(getTrustedBiBusSupplier(TRUSTED_SVC_NAME))
			.servletRequest(servletRequest)
			.docTypeInfo(DocTypeInfo.make(collectionName))
			.build();
		return comp.paletteResource();
	}

	@Override
	protected Logger logger() {
		return LOG;
	}
	
}
