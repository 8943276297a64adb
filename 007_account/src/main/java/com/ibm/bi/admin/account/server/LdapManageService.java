package com.ibm.bi.admin.account.server;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;

import org.apache.directory.server.core.DefaultDirectoryService;
import org.apache.directory.server.core.DirectoryService;
import org.apache.directory.server.core.partition.Partition;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmIndex;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmPartition;
import org.apache.directory.server.core.partition.ldif.LdifPartition;
import org.apache.directory.server.core.schema.SchemaPartition;
import org.apache.directory.server.ldap.LdapServer;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;
import org.apache.directory.server.xdbm.Index;
import org.apache.directory.shared.ldap.entry.ServerEntry;
import org.apache.directory.shared.ldap.name.DN;
import org.apache.directory.shared.ldap.schema.SchemaManager;
import org.apache.directory.shared.ldap.schema.loader.ldif.LdifSchemaLoader;
import org.apache.directory.shared.ldap.schema.manager.impl.DefaultSchemaManager;
import org.apache.directory.shared.ldap.schema.registries.SchemaLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one embedded ApacheDS directory service rooted at workDirectory. init() must finish before
 * startServer, addRootOrgUnit or the lookups in LdapServiceProvider.
 */
public class LdapManageService {
    private final static Logger logger=LoggerFactory.getLogger(LdapManageService.class);
	
    private final static String LDAP_NORBEVIA_OU = "norbevia";
    private final static String LDAP_TOP_OBJECTCLASS = "top";
    private final static String LDAP_EXTENSIBLE_OBJECT = "extensibleObject";
    private final static String ORGANIZATIONAL_UNIT = "organizationalUnit";
    private final static String OBJECT_CLASS_LITERAL = "objectClass";

	private DirectoryService directoryService;
	private File workDirectory = null;
	private SchemaManager schemaManager;
	private LdapServer server;
	
	public DirectoryService getDirectoryService() {
        return directoryService;
    }

    public LdapManageService(File workDirectory) {
        this.workDirectory = workDirectory;
    }
    
    /**
     * Default instance working in the given schema folder.
     * 
     * @return default instance
     */
    static final public LdapManageService getDefaultLdapManageService(String schemaPath) {
        File directory = new File(schemaPath);
        return new LdapManageService(directory);
    }
	
	public void init() throws Exception {
		// Initialize the LDAP service
        directoryService = new DefaultDirectoryService();
        
        // The JNDI binding is optional. Any failure is only logged, and init continues.
        try {
            InitialContext context = new InitialContext();
            context.bind("ldap_service", directoryService);
        } catch(Exception e) {
            logger.info("Error when bind service to jndi.");
        } 
        
        // Must be set before initSchemaPartition and addPartition, because both derive their
        // folders from the working directory.
        directoryService.setWorkingDirectory(workDirectory);
        
		// Initialize the schema
        initSchemaPartition();
		
		// Initialize the system partition
        Partition systemPartition = addPartition("system", "ou=system");
        // The system partition holds uid=admin,ou=system, whose password updateAdminPassword
        // replaces.
        directoryService.setSystemPartition(systemPartition);
        
        // Disable the ChangeLog system
        directoryService.getChangeLog().setEnabled(false);
        directoryService.setDenormalizeOpAttrsEnabled(true);
		
		// Disable anonymous access
        directoryService.setAllowAnonymousAccess(false);
        // Indexes below are configured before startup(). Each addIndex call replaces the
        // partition's whole index set.
        directoryService.setAccessControlEnabled(true);

        // Index attributes on the system partition
        addIndex(systemPartition, OBJECT_CLASS_LITERAL, "ou", "uid");
        
        // Add the norbevia partition, suffix is dc=ibm,dc=com
        Partition norbeviaPartition = addPartition("norbevia", "dc=ibm,dc=com");
        
        // First index the node and object class attributes
        addIndex(norbeviaPartition, OBJECT_CLASS_LITERAL, "ou", "uid");
 
        // Start up the directory service
        directoryService.startup();
        
        // The lookup throws when the suffix entry is absent, as on a first start with an empty
        // work folder. Any exception here leads to an attempt to create dc=ibm,dc=com.
        try {
        	directoryService.getAdminSession().lookup(norbeviaPartition.getSuffixDn());
        } catch(Exception ex) {
            // Create the partition's root entry when it does not exist yet
            DN dnNorbevia = new DN("dc=ibm,dc=com");
            ServerEntry entryNorbevia = directoryService.newEntry(dnNorbevia);
            entryNorbevia.add(OBJECT_CLASS_LITERAL, LDAP_TOP_OBJECTCLASS, "domain", LDAP_EXTENSIBLE_OBJECT);
            entryNorbevia.add("dc", LDAP_NORBEVIA_OU);
            directoryService.getAdminSession().add(entryNorbevia);
            // Logged only at debug because a missing root entry is the normal first-run case.
            logger.debug(ex.getMessage(), ex);
        }

        // Runs after the root entry exists, since ou=norbevia is created beneath it.
        addRootOrgUnit();
        if (!directoryService.getAdminSession().exists(new DN(Constants.COGNOSOUUSERS))) {
            throw new Exception("Could not create organizational unit " + Constants.COGNOSOUUSERS);
        }
	}
	
	/**
	 * The partition's files go to <workDirectory>/<partitionId>. The partition is registered only
	 * if the service's set does not already contain an equal one.
	 */
	private Partition addPartition(String partitionId, String partitionDn) throws Exception {
        // Create a new partition with the given id and suffix
        JdbmPartition partition = new JdbmPartition();
        partition.setId(partitionId);
        partition.setPartitionDir(new File(directoryService.getWorkingDirectory(), partitionId));
        partition.setSuffix(partitionDn);
        Set<? extends Partition> partitions = directoryService.getPartitions();
        if (!partitions.contains(partition)) {
        	directoryService.addPartition(partition);
        }
        return partition;
    }
	
	/**
	 * The cast requires a JdbmPartition. A new set replaces any indexes set earlier on the same
	 * partition.
	 */
	@SuppressWarnings("unchecked")
    private void addIndex(Partition partition, String... attrs) {
        // Index some attributes on the partition
        HashSet<Index<?, ServerEntry, Long>> indexedAttributes = new HashSet<Index<?, ServerEntry, Long>>();

        for (String attribute : attrs) {
            indexedAttributes.add(new JdbmIndex<String, ServerEntry>(attribute));
        }
        ((JdbmPartition) partition).setIndexedAttributes(indexedAttributes);
    }
	
	/**
	 * Loads the schema from the LDIF files in <workDirectory>/schema. The schema manager is
	 * attached to the directory service before loading and to the schema partition after.
	 */
	private void initSchemaPartition() throws Exception {
		SchemaPartition schemaPartition = directoryService.getSchemaService().getSchemaPartition();
		
		// Init the LdifPartition
		LdifPartition ldifPartition = new LdifPartition();
		String workingDirectory = directoryService.getWorkingDirectory().getPath();
		ldifPartition.setWorkingDirectory(workingDirectory+"/schema");
		
		// Use the schema folder on disk and load the registries from it
		File schemaRepository = new File(workingDirectory, "schema");
		schemaPartition.setWrappedPartition(ldifPartition);
		
		SchemaLoader loader = new LdifSchemaLoader(schemaRepository);
		schemaManager = new DefaultSchemaManager(loader);
		directoryService.setSchemaManager(schemaManager);
		
		schemaManager.loadAllEnabled();
		schemaPartition.setSchemaManager(schemaManager);

		// Any schema load error aborts init, and all collected errors go into the message.
		List<Throwable> errors = schemaManager.getErrors();
		if (errors.size() != 0) {
			throw new Exception("Schema load failed : " + errors);
		}
	}
	
	/**
	 * Starts the LDAP server on the given port.
	 * 
	 * @param serverPort
	 * @throws Exception
	 */
	public void startServer(int serverPort) throws Exception {
        // Requires init() to have run. Each call creates a new LdapServer listening on TCP
        // serverPort and replaces the stored reference.
        server = new LdapServer();
        server.setTransports(new TcpTransport(serverPort));
        server.setDirectoryService(directoryService);

        server.start();
	}
	
    public void stopServer() throws Exception {
        // The directory service is shut down before the network server stops. Each step is skipped
        // when its object is null or not started.
        if(directoryService!=null&&directoryService.isStarted())
            directoryService.shutdown();
        
        if(server!=null&&server.isStarted())
            server.stop();
    }
    
    /**
     * Creates the norbevia organizational unit when it does not exist yet.
     */
	public void addRootOrgUnit() {
	    // The exists check lets this run on every init without duplicating ou=norbevia. Failures are
	    // logged as errors and not thrown; init checks afterwards that the unit exists.
	    try {
	        boolean isExisted=directoryService.getAdminSession().exists(new DN(Constants.COGNOSOUUSERS));
	    	if(isExisted)
	    		return;
	    	
	        final String COGNOSOU_OBJECTCLASS=ORGANIZATIONAL_UNIT;
	        ServerEntry norbeviaOu=directoryService.newEntry(new DN(Constants.COGNOSOUUSERS));
	        norbeviaOu.add(OBJECT_CLASS_LITERAL, LDAP_TOP_OBJECTCLASS, LDAP_EXTENSIBLE_OBJECT, COGNOSOU_OBJECTCLASS);
	        norbeviaOu.add("ou", LDAP_NORBEVIA_OU);
	        directoryService.getAdminSession().add(norbeviaOu);
	    } catch(Exception e) {
	        logger.error(e.getMessage(), e);
	    }
	}
	
	/**
	 * True only after init() has started the directory service and before it is shut down.
	 */
	public boolean isInitialized() {
		return (directoryService!=null&&directoryService.isStarted());
	}
	
	public SchemaManager getSchemaManager() {
	    return this.schemaManager;
	}
}
