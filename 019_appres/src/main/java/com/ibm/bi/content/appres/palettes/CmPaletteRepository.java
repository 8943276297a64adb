/*
 * Handles listing, reading, creating, updating and deleting palettes on top of a generic document
 * store and searcher. Personal palettes live in the user's home subfolder named by the collection
 * name. Public palettes are first found by search and then fetched in one batch. Every document
 * read passes through the storage adapter into palette JSON, and invalid palettes are either
 * skipped or reported as not found. Writes convert the other way. Setting the public property
 * needs a user capability, which is checked before any create or update.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.appres.home.IHomeFolder;
import com.ibm.bi.content.appres.home.Identity;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the repository of palettes backed by Content Manager.
 */
public class CmPaletteRepository implements PaletteRepository {
	
	private final Logger LOG = LoggerFactory.getLogger(CmPaletteRepository.class);
	
	/**
	 * Capability the Identity must report before a palette carrying a public property may be
	 * created or updated.
	 */
	private static final String MAKE_PALETTE_PUBLIC_CAPABILITY = "canUsePortalAdministrationTool";
	
	private final IHomeFolder homeFolder;
	private final GenericDocStore genericDocStore;
	private final GenericDocSearcher genDocSearcher;
	private final Identity identity;	
	private final DocTypeInfo docTypeInfo;
	
	private PaletteStorageAdapter storageAdapter;
	
	@Inject
	public CmPaletteRepository(IHomeFolder homeFolder, 
			GenericDocStore genericDocStore, 
			GenericDocSearcher genDocSearcher, 
			Identity identity, 
			PaletteStorageAdapter storageAdapter, 
			DocTypeInfo docTypeInfo){
		this.homeFolder = homeFolder;
		this.genericDocStore = genericDocStore;
		this.genDocSearcher = genDocSearcher;
		this.identity = identity;
		this.storageAdapter = storageAdapter;
		this.docTypeInfo = docTypeInfo;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#listPersonal()
	 */
	@Override
	public List<Palette> listPersonal() throws Exception {
		JsonArray ja = listContents(homeFolder);
		List<Palette> palettes = new ArrayList<Palette>();
		for (JsonObject jo : ja.items(JsonObject.class)){
			Palette pal = new Palette(storageAdapter.fromStorageJson(jo));
			// A palette is valid only when both id and type are non-empty after conversion;
			// invalid entries are logged at debug level and left out instead of failing the whole
			// list.
			if (!pal.isValid()){
				LOG.debug("skip invalid personal palette {}", pal);
				continue;
			}
			palettes.add(pal);
		}
		return palettes;
	}
	
	/**
	 * List the contents of the collection's subfolder in the user home folder.
	 */
	private JsonArray listContents(IHomeFolder homer) throws Exception {
		String collectionName = docTypeInfo.getCollectionName();
		try {
			// A user without this subfolder yet gets an empty array instead of an error; create()
			// is where the subfolder gets ensured.
			String paletteFldrStoreID = homer.findUserHomeSubFolder(collectionName);
			if (StringUtils.isEmpty(paletteFldrStoreID)) return new JsonArray();
			return genericDocStore.listGenDocs(paletteFldrStoreID);			
		} catch (Exception e) {
			throw new ContentException("failed to list contents of user's " + collectionName + " folder", e);
		}	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#getPalette(java.lang.String)
	 */
	@Override
	public Palette getPalette(String documentid) throws Exception{
		JsonArray result = genericDocStore.getGenDoc(documentid);
		// A missing document and a malformed one both give 404, so callers cannot tell them apart
		// by status.
		if (result.isEmpty()) throw new WebApplicationException(Response.Status.NOT_FOUND);
		Palette pal = new Palette(storageAdapter.fromStorageJson(result.getObject(0)));
		if (!pal.isValid()){
			LOG.warn("palette with id {} is malformed", documentid);
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return pal;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#deletePalette(java.lang.String, boolean)
	 */
	@Override
	public void deletePalette(String documentID, boolean forced) throws Exception{
		// A forced delete skips the reference search entirely; otherwise any referrer found blocks
		// the delete, and the referrers travel in the exception.
		if (!forced){
			JsonArray referers = findReferencesTo(documentID);
			if (referers != null && referers.size() > 0){
				throw new ReferencesPreventDeleteException(referers);
			}
		}
		genericDocStore.deleteGenDoc(documentID);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#create(com.ibm.bi.content.appres.palettes.Palette)
	 */
	@Override
	public String create(Palette palette) throws Exception{
		validate(palette);
		// The subfolder is created if it is absent, and a dashless random UUID is assigned when
		// the palette has no id. This happens before toStorageJson, so the stored JSON carries the
		// same id that is returned.
		String palettesFolderStoreID = homeFolder.ensureUserHomeSubFolder(docTypeInfo.getCollectionName());
		String docID = palette.ensureDocumentId();
		JsonObject storageJson = storageAdapter.toStorageJson(palette.getJson()); 
		genericDocStore.createGenDoc(palettesFolderStoreID, storageJson);
		if (LOG.isDebugEnabled()){  
			LOG.debug("created new palette with documentID {}", docID);
		}
		return docID;
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#update(com.ibm.bi.content.appres.palettes.Palette)
	 */
	@Override
	public void update(Palette incoming){
		try {
			validate(incoming);
			String docID = incoming.getDocumentId();
			// Loading the current palette first makes an update of a missing or malformed palette
			// fail with 404 before anything is written.
			Palette current = getPalette(docID);
			// when the public flag is given, keep the current tags unless new ones are given
			if (incoming.publicIsSet()){
				// Example: incoming sets public but has no tags while current has tags [a, b], so
				// incoming takes [a, b]; if incoming has its own tags, they are kept.
				incoming.copyTagsNoClobber(current);
			}
			genericDocStore.updateGenDoc(storageAdapter.toStorageJson(incoming.getJson()));
		} catch (WebApplicationException wax){
			throw wax;
		} catch (ContentException rsx){
			throw rsx;
		} catch (Exception e){
			LOG.error("error updating palette", e);
			throw new ContentException("error updating palette", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.PaletteRepository#listPublic()
	 */
	@Override
	public List<Palette> listPublic(){
		try {
			List<Palette> palettes = new ArrayList<Palette>();
			JsonArray publiks = genDocSearcher.listPublic();
			// With no search hits, no batch query is sent.
			if (publiks.isEmpty()) return palettes;
			List<String> publikIDs = new ArrayList<String>();
			for (JsonObject jo : publiks.items(JsonObject.class)){
				// Each search hit contributes only its documentID; the full properties come from
				// getGenDocList, which leaves out IDs it cannot find.
				publikIDs.add(jo.getString(GenericDocument.OMPN_DOCID));
			}
			JsonArray ja = genericDocStore.getGenDocList(publikIDs);
			for (JsonObject jo : ja.items(JsonObject.class)){
				Palette pal = new Palette(storageAdapter.fromStorageJson(jo));
				if (!pal.isValid()){
					LOG.debug("skipping invalid public palette {}", jo);
					continue;
				}
				palettes.add(pal);
			}
			return palettes;
		} catch(Exception e){
			LOG.error("error listing public palettes", e);
			throw new ContentException("error querying for list of public palettes", e);
		}
	}
	
	/** 
	 * Find references to the specified palette, throwing an exception if
	 * the search fails. Only returns the first 100 references.
	 */
	private JsonArray findReferencesTo(String documentID){
		try {
			return genDocSearcher.findReferencesTo(documentID);
		} catch (Exception e) {
			LOG.error("error searching for references to palette", e);
			throw new ContentException("error searching for references to palette " + documentID, e);
		}		
	}
	
	/**
	 * Ensures that a palette can be processed, throwing a REST exception
	 * if it cannot.
	 */
	private void validate(Palette palette){
		// The check is on the presence of the public property, not its value, so a request setting
		// public to false also needs the capability.
		if (palette.publicIsSet() && !isAuthorizedToMakePublic()){
			throw new RestException(Response.Status.BAD_REQUEST.getStatusCode(), 
					new ContentMessage(MessageKeys.NOTAUTHORIZED), 
					new ContentException("user does not have capability to change public visibility"));
		}
	}

	/** 
	 * @return true if the user is authorized to make a palette public, false otherwise.
	 */
	private boolean isAuthorizedToMakePublic(){
		return identity.userHasCapability(MAKE_PALETTE_PUBLIC_CAPABILITY);
	}
	
}
