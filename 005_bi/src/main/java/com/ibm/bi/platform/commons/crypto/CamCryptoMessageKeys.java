/*
 * Defines the message keys for the CAM crypto code as shared constants. It also defines the
 * private key classes that turn a key and its arguments into a Message. Each constant is created
 * once, when the class is initialized, from a single resource name. Its declared type (Param0 to
 * Param4 among the constants here) fixes how many arguments its buildMessage method accepts, so a
 * wrong argument count fails at compile time rather than when the message is built. Every key
 * reports the same bundle file name, and its own name through getName and toString, and passes
 * itself to the Message it builds.
 */
package com.ibm.bi.platform.commons.crypto;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * java class providing keys to access CAM messages logged in different contexts.
 *
 */
public class CamCryptoMessageKeys {

	//0 paramters messages

	public static final IMessageKey.Param0 not_supported_fips_OS = new MessageKey0Param("not_supported_fips_OS");
	
	/**
	 * Zero-parameter keys build their Message through buildMessage() with no arguments; the string
	 * given to the constructor is both what getName returns and what toString prints.
	 */
	public static final IMessageKey.Param0 jvm_env_could_not_add_jce = new MessageKey0Param("jvm_env_could_not_add_jce");
	
	public static final IMessageKey.Param0 sys_prot_key_decrypt_failure = new MessageKey0Param("sys_prot_key_decrypt_failure");
	
	public static final IMessageKey.Param0 invalid_parameter = new MessageKey0Param("invalid_parameter");
	
	public static final IMessageKey.Param0 syskey_gen_error = new MessageKey0Param("syskey_gen_error");

	public static final IMessageKey.Param0 sys_prot_key_encrypt_failure = new MessageKey0Param("sys_prot_key_encrypt_failure");
	
	public static final IMessageKey.Param0 could_not_decrypt_data = new MessageKey0Param("could_not_decrypt_data");
	
	public static final IMessageKey.Param0 could_not_encrypt_data = new MessageKey0Param("could_not_encrypt_data");
	
	public static final IMessageKey.Param0 could_not_build_cert_chain = new MessageKey0Param("could_not_build_cert_chain");
	 
	public static final IMessageKey.Param0 wrong_args_combination = new MessageKey0Param("wrong_args_combination");
	
	public static final IMessageKey.Param0 certificate_chain_should_not_be_empty = new MessageKey0Param("certificate_chain_should_not_be_empty");
	
	public static final IMessageKey.Param0 no_encryption_entry = new MessageKey0Param("no_encryption_entry");
	
	public static final IMessageKey.Param0 could_not_parse_command = new MessageKey0Param("could_not_parse_command");
	
	public static final IMessageKey.Param0 trust_anchors_empty = new MessageKey0Param("trust_anchors_empty");
    
	public static final IMessageKey.Param0 could_not_generate_pem_encoded_certificate = new MessageKey0Param("could_not_generate_pem_encoded_certificate");

	public static final IMessageKey.Param0 could_not_decode_pkcs7_data = new MessageKey0Param("could_not_decode_pkcs7_data");
	
	public static final IMessageKey.Param0 could_not_decode_pkcs7_bad_data = new MessageKey0Param("could_not_decode_pkcs7_bad_data");
	
	public static final IMessageKey.Param0 could_not_decode_pkcs7_no_data = new MessageKey0Param("could_not_decode_pkcs7_no_data");
	
	public static final IMessageKey.Param0 could_not_decode_pkcs7_internal_error = new MessageKey0Param("could_not_decode_pkcs7_internal_error");
	
	public static final IMessageKey.Param0 could_not_decode_pkcs7_plaintext_version = new MessageKey0Param("could_not_decode_pkcs7_plaintext_version");
	
    public static final IMessageKey.Param0 could_not_load_keystore_general = new MessageKey0Param("could_not_load_keystore_general") ;
    
    public static final IMessageKey.Param0 could_not_load_private_key = new MessageKey0Param("could_not_load_private_key");
    
    public static final IMessageKey.Param0 could_not_load_private_key_wrong_password = new MessageKey0Param("could_not_load_private_key_wrong_password");
    
    public static final IMessageKey.Param0 could_not_load_certificates = new MessageKey0Param("could_not_load_certificates");
        
    public static final IMessageKey.Param0 private_key_not_valid = new MessageKey0Param("private_key_not_valid");
    
    public static final IMessageKey.Param0 private_key_do_not_match_public_key = new MessageKey0Param("private_key_do_not_match_public_key");
    
    public static final IMessageKey.Param0 cert_chain_not_valid = new MessageKey0Param("cert_chain_not_valid");
    
    public static final IMessageKey.Param0 could_not_add_trusted_certificate = new MessageKey0Param("could_not_add_trusted_certificate");
    
    public static final IMessageKey.Param0 keypair_validation_problem = new MessageKey0Param("keypair_validation_problem");
    
    public static final IMessageKey.Param0 could_not_generate_keypair = new MessageKey0Param("could_not_generate_keypair");

    public static final IMessageKey.Param0 could_not_generate_selfsigned_cert = new MessageKey0Param("could_not_generate_selfsigned_cert");
    
    public static final IMessageKey.Param0 third_party_generic_error = new MessageKey0Param("third_party_generic_error");

    public static final IMessageKey.Param0 could_not_delete_trusted_certificate = new MessageKey0Param("could_not_delete_trusted_certificate");

	//1 paramter messages

    public static final IMessageKey.Param1 internal_error = new MessageKey1Param("internal_error");

    /**
     * One-parameter keys take exactly one argument in buildMessage(Object), which is forwarded to
     * Message together with the key.
     */
    public static final IMessageKey.Param1 could_not_instantiate_key_distributor = new MessageKey1Param("could_not_instantiate_key_distributor");

	public static final IMessageKey.Param1 jvm_env_could_not_find_jce = new MessageKey1Param("jvm_env_could_not_find_jce");
	
	public static final IMessageKey.Param1 jvm_env_could_not_find_securerandom = new MessageKey1Param("jvm_env_could_not_find_securerandom");

	public static final IMessageKey.Param1 generating_csr_info = new MessageKey1Param("generating_csr_info");
	
	public static final IMessageKey.Param1 could_not_generate_csr = new MessageKey1Param("could_not_generate_csr");

	public static final IMessageKey.Param1 could_not_generate_self_signed_cert = new MessageKey1Param("could_not_generate_self_signed_cert");

	public static final IMessageKey.Param1 induced_chain_question = new MessageKey1Param("induced_chain_question");

	public static final IMessageKey.Param1 certificate_not_valid = new MessageKey1Param("certificate_not_valid");
	
	public static final IMessageKey.Param1 could_not_add_provider = new MessageKey1Param("could_not_add_provider");
    
	public static final IMessageKey.Param1 importing_target_cert_info = new MessageKey1Param("importing_target_cert_info");
	
	public static final IMessageKey.Param1 deleting_older_cert_info = new MessageKey1Param("deleting_older_cert_info");
	
	public static final IMessageKey.Param1 importing_trusted_cert_info = new MessageKey1Param("importing_trusted_cert_info");
	    
    public static final IMessageKey.Param1 could_not_load_keystore = new MessageKey1Param("could_not_load_keystore");
    
    public static final IMessageKey.Param1 could_not_store_keystore = new MessageKey1Param("could_not_store_keystore");

    public static final IMessageKey.Param1 could_not_acquire_keystore_lock = new MessageKey1Param("could_not_acquire_keystore_lock");
    
    public static final IMessageKey.Param1 could_not_get_keystore_instance = new MessageKey1Param("could_not_get_keystore_instance");

    public static final IMessageKey.Param1 could_not_unlock_keystore_lock = new MessageKey1Param("could_not_unlock_keystore_lock");
   
    public static final IMessageKey.Param1 could_not_decode_pkcs7_invalid_type = new MessageKey1Param("could_not_decode_pkcs7_invalid_type");
    
    public static final IMessageKey.Param1 could_not_decode_pkcs7_invalid_alg = new MessageKey1Param("could_not_decode_pkcs7_invalid_alg");
    
    public static final IMessageKey.Param1 resource_not_available = new MessageKey1Param("resource_not_available");    

    public static final IMessageKey.Param1 could_not_parse_dn = new MessageKey1Param("could_not_parse_dn");
    
    public static final IMessageKey.Param1 specify_alias = new MessageKey1Param("specify_alias");

    //2 paramters messages

    public static final IMessageKey.Param2 importing_private_key_info = new MessageKey2Param("importing_private_key_info");
    
    /**
     * Two-parameter keys forward both arguments to Message in the order the caller passes them, so
     * swapping them at a call site changes the message but still compiles.
     */
    public static final IMessageKey.Param2 could_not_load_key_with_alias = new MessageKey2Param("could_not_load_key_with_alias");
	
    public static final IMessageKey.Param2 could_not_store_key_with_alias = new MessageKey2Param("could_not_store_key_with_alias");
    
    public static final IMessageKey.Param2 no_provider_available = new MessageKey2Param("no_provider_available");
    
    public static final IMessageKey.Param2 could_not_save_content = new MessageKey2Param("could_not_save_content");
    
	public static final IMessageKey.Param2 could_not_sign_cert = new MessageKey2Param("could_not_sign_cert");
	
	public static final IMessageKey.Param2 adding_generated_private_key_info = new MessageKey2Param("adding_generated_private_key_info");

    public static final IMessageKey.Param2 crypto_algorithm_not_supported = new MessageKey2Param("crypto_algorithm_not_supported");
	
	//3 paramters messages

	public static final IMessageKey.Param3 key_length_not_valid = new MessageKey3Param("key_length_not_valid");

	//4 paramters messages

	public static final IMessageKey.Param4 certificate_has_expired = new MessageKey4Param("certificate_has_expired");
	
    /**
	 * name of the resource keys
	 */
	public static final IMessageKey.Param0 i_cli_option = new MessageKey0Param("i_cli_option");
	
	/**
	 * These option and help entries are built the same way as the keys above; only each constant's
	 * declared type, not its place in the file, decides its argument count, which is why Param1
	 * keys appear further down among them.
	 */
	public static final IMessageKey.Param0 big_e_cli_option = new MessageKey0Param("big_e_cli_option");
	
	public static final IMessageKey.Param0 c_cli_option = new MessageKey0Param("c_cli_option");
	
	public static final IMessageKey.Param0 e_cli_option = new MessageKey0Param("e_cli_option");
	
	public static final IMessageKey.Param0 big_t_cli_option = new MessageKey0Param("big_t_cli_option");
	
	public static final IMessageKey.Param0 k_cli_option = new MessageKey0Param("k_cli_option");
	
	public static final IMessageKey.Param0 big_k_cli_option = new MessageKey0Param("big_k_cli_option");
	
	public static final IMessageKey.Param0 r_cli_option = new MessageKey0Param("r_cli_option");
	
	public static final IMessageKey.Param0 t_cli_option = new MessageKey0Param("t_cli_option");
	
	public static final IMessageKey.Param0 a_cli_option = new MessageKey0Param("a_cli_option");
	
	public static final IMessageKey.Param0 p_cli_option = new MessageKey0Param("p_cli_option");
	
	public static final IMessageKey.Param0 w_cli_option = new MessageKey0Param("w_cli_option");
	
	public static final IMessageKey.Param0 d_cli_option = new MessageKey0Param("d_cli_option");
	
	public static final IMessageKey.Param0 cli_operation_mode = new MessageKey0Param("cli_operation_mode");
	
	public static final IMessageKey.Param0 cli_operation_modifier = new MessageKey0Param("cli_operation_modifier");
	
	public static final IMessageKey.Param0 cli_information_flag = new MessageKey0Param("cli_information_flag");
	
	public static final IMessageKey.Param0 cli_help = new MessageKey0Param("cli_help");
	
	public static final IMessageKey.Param0 cli_usage = new MessageKey0Param("cli_usage");
	
	public static final IMessageKey.Param0 cli_import_crypto_target_cert = new MessageKey0Param("cli_import_crypto_target_cert");
	
	public static final IMessageKey.Param0 cli_import_trusted_cert = new MessageKey0Param("cli_import_trusted_cert");
	
	public static final IMessageKey.Param0 cli_import_crypto_key_separate_entries = new MessageKey0Param("cli_import_crypto_key_separate_entries");
	
	public static final IMessageKey.Param0 cli_import_crypto_key_pkcs12 = new MessageKey0Param("cli_import_crypto_key_pkcs12");
	
	public static final IMessageKey.Param0 cli_export_crypto_cert = new MessageKey0Param("cli_export_crypto_cert");
	
	public static final IMessageKey.Param0 cli_export_ca_cert = new MessageKey0Param("cli_export_ca_cert");
	
	public static final IMessageKey.Param0 cli_generate_csr = new MessageKey0Param("cli_generate_csr");
    	
	public static final IMessageKey.Param0 ca_certificate = new MessageKey0Param("ca_certificate");
    
    public static final IMessageKey.Param0 target_certificate = new MessageKey0Param("target_certificate");

    public static final IMessageKey.Param0 success = new MessageKey0Param("success");
    
    public static final IMessageKey.Param0 failure = new MessageKey0Param("failure");
    
    public static final IMessageKey.Param0 cert_already_exists = new MessageKey0Param("cert_already_exists");

    public static final IMessageKey.Param0 given_chain_not_valid_info = new MessageKey0Param("given_chain_not_valid_info");
    
	public static final IMessageKey.Param0 could_not_clear_keystore = new MessageKey0Param("could_not_clear_keystore");
	
	public static final IMessageKey.Param0 could_not_copy_keystore = new MessageKey0Param("could_not_copy_keystore");
	
    public static final IMessageKey.Param0 cli_import_jre_publisher_certs = new MessageKey0Param("cli_import_jre_publisher_certs");

    public static final IMessageKey.Param0 big_p_cli_option = new MessageKey0Param("big_p_cli_option");

	public static final IMessageKey.Param0 could_not_create_password = new MessageKey0Param("could_not_create_password");
    
	public static final IMessageKey.Param0 could_not_retrieve_key_from_distributor= new MessageKey0Param("could_not_retrieve_key_from_distributor");
	
    /**
     * Declared Param1, unlike most of its neighbours, so callers must supply one argument to
     * buildMessage.
     */
    public static final IMessageKey.Param1 invalid_input_parameter = new MessageKey1Param("invalid_input_parameter");
    
    public static final IMessageKey.Param0 empty_file_name = new MessageKey0Param("empty_file_name");
	
	public static final IMessageKey.Param0 empty_password = new MessageKey0Param("empty_password");

	/**
	 * Both file-related keys here take one argument each.
	 */
	public static final IMessageKey.Param1 could_not_delete_file = new MessageKey1Param("could_not_delete_file");
	
	public static final IMessageKey.Param1 could_not_find_file = new MessageKey1Param("could_not_find_file");
	
	public static final IMessageKey.Param0 j_cli_option = new MessageKey0Param("j_cli_option");
	
	public static final IMessageKey.Param0 big_h_cli_option = new MessageKey0Param("big_h_cli_option");
	
	public static final IMessageKey.Param0 big_i_cli_option = new MessageKey0Param("big_i_cli_option");
	
	public static final IMessageKey.Param0 big_m_cli_option = new MessageKey0Param("big_m_cli_option");
	
	/**
	 * One-argument key placed among the zero-argument option keys; its declared type, not its
	 * position, sets the arity.
	 */
	public static final IMessageKey.Param1 san_ip_address_format_error = new MessageKey1Param("san_ip_address_format_error");
	
    /**
     * Both stream-creation keys are zero-parameter keys, built with buildMessage() and no
     * arguments.
     */
    public static final IMessageKey.Param0 encrypted_output_stream_creation_error = new MessageKey0Param("encrypted_output_stream_creation_error");

    public static final IMessageKey.Param0 decrypted_input_stream_creation_error = new MessageKey0Param("decrypted_input_stream_creation_error");

    /**
     * Shared base for every arity class: holds the resource name and an error code, and answers
     * the IMessageKey getters. Being private, only this class can create keys, so the constants
     * above are the complete set of instances.
     */
    private static class MessageKey implements IMessageKey
	{			
		/**
		 * Leaves errorCode at its field initializer, so getErrorCode returns an empty string
		 * rather than null for keys made this way.
		 */
		public MessageKey(String name)
		{
			this.name = name;
		}	
	
		/**
		 * Java requires the this(name) call to come first; the assignment after it runs after the
		 * field initializer, so the given code replaces the default, and a null argument makes
		 * getErrorCode return null.
		 */
		public MessageKey( String errorCode, String name )
		{
			this(name);
			this.errorCode = errorCode;
		}

		/**
		 * Returns the same value as getName, so printing or concatenating a key shows its resource
		 * name, for example could_not_decrypt_data.
		 */
		public String toString()
		{
			return name;
		}
		
		public String getName()
		{
			return name;
		}
		
		/**
		 * Every key returns the same constant, so all keys here share one bundle regardless of
		 * arity.
		 */
		public String getBundleFileName()
		{
			return BUNDLE_FILE_NAME;
		}
		
		/** 
		* @return the error code of this message key 
		*/
		public String getErrorCode()
		{
			// Every constant in this class is created with the one-argument constructor, so for
			// them this returns the default set by the field initializer.
			return errorCode;
		}
		
		/**
		 * Assigned only in the constructor and never changed afterwards, so a key's name is fixed
		 * for its lifetime.
		 */
		private String name;	
		/**
		 * Field initializers run before the constructor body, which lets the two-argument
		 * constructor overwrite this default.
		 */
		private String errorCode = "";		
		/**
		 * Static, so one value serves every instance of every subclass.
		 */
		static private final String BUNDLE_FILE_NAME = "camCryptoMessages"; 		
	}

	/**
	 * Arity-zero key; pairs the base getters with the no-argument buildMessage required by
	 * IMessageKey.Param0.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{
		public MessageKey0Param( String name )
		{
			// Passes the name on unchanged; the error code stays at its default.
			super(name);
		}
	
		public MessageKey0Param( String errorCode, String name )
		{
			// Delegates to the base two-argument constructor, which sets the name before the error
			// code.
			super(errorCode, name);
		}
	
		/**
		 * Creates a new Message on each call and passes the key itself rather than its name, so
		 * the key object is reused while every call gets its own Message.
		 */
		public Message buildMessage()
		{
			return new Message(this);
		}	
	}

	/**
	 * Arity-one key; buildMessage must be given exactly one argument.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{
		public MessageKey1Param( String name )
		{
			super(name);
		}
	
		public MessageKey1Param( String errorCode, String name )
		{
			super(errorCode, name);
		}
	
		/**
		 * The argument is forwarded unchanged, with no checks or conversion here.
		 */
		public Message buildMessage( Object param1 )
		{
			return new Message(this, param1);
		}	
	}
	
	/**
	 * Arity-two key; the arguments keep the order the caller gives.
	 */
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{
		public MessageKey2Param( String name )
		{
			super(name);
		}	
		
		public MessageKey2Param( String errorCode, String name )
		{
			super(errorCode, name);
		}
		
		/**
		 * Both arguments go to Message in the order received, after the key.
		 */
		public Message buildMessage( Object param1, Object param2 )
		{
			return new Message(this, param1, param2);
		}	
	}

	/**
	 * Arity-three key; same pattern as the smaller arities, with one more forwarded argument.
	 */
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 
	{
		public MessageKey3Param( String name )
		{
			super(name);
		}
		
		public MessageKey3Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
	
		/**
		 * Forwards param1 to param3 in order, after the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3 )
		{
			return new Message(this, param1, param2, param3);
		}	
	}

	/**
	 * Arity-four key; same pattern as the smaller arities, with four forwarded arguments.
	 */
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 
	{
		public MessageKey4Param( String name )
		{
			super(name);
		}	
		
		public MessageKey4Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards all four arguments positionally; the first Message argument is always the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4 )
		{
			return new Message(this, param1, param2, param3, param4);
		}	
	}
	
	/**
	 * Arity-five key; it follows the same pattern, and the argument count is fixed by
	 * IMessageKey.Param5.
	 */
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{
		public MessageKey5Param( String name )
		{
			super(name);
		}	
		
		public MessageKey5Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards param1 to param5 in order, after the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5 )
		{
			return new Message(this, param1, param2, param3, param4, param5);
		}	
	}

	/**
	 * Arity-six key; the constructors only pass their values to the base class.
	 */
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param( String name )
		{
			super(name);
		}	
		
		public MessageKey6Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards six arguments positionally, after the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5, Object param6 )
		{
			return new Message(this, param1, param2, param3, param4, param5, param6);
		}	
	}

	/**
	 * Arity-seven key; same constructor pair as every other arity class.
	 */
	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
	{
		public MessageKey7Param( String name )
		{
			super(name);
		}	
		
		public MessageKey7Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards param1 to param7 in order; the method signature enforces the count.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7 )
		{
			return new Message(this, param1, param2, param3, param4, param5, param6, param7);
		}	
	}

	/**
	 * Arity-eight key; it adds nothing beyond its buildMessage signature.
	 */
	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
	{
		public MessageKey8Param( String name )
		{
			super(name);
		}	
		
		public MessageKey8Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards eight arguments positionally, after the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8 )
		{
			return new Message(this, param1, param2, param3, param4, param5, param6, param7, param8);
		}	
	}

	/**
	 * Arity-nine key; the construction and forwarding are the same as in the other arity classes.
	 */
	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
	{
		public MessageKey9Param( String name )
		{
			super(name);
		}	
		
		public MessageKey9Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards param1 to param9 in order, after the key.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8, Object param9 )
		{
			return new Message(this, param1, param2, param3, param4, param5, param6, param7, param8, param9);
		}	
	}

	/**
	 * Arity-ten key, the largest fixed-arity variant in this class.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
	{
		public MessageKey10Param( String name )
		{
			super(name);
		}	
		
		public MessageKey10Param( String errorCode, String name )
		{
			super(errorCode, name);
		}	
			
		/**
		 * Forwards all ten arguments positionally, with the key placed first as in every other
		 * buildMessage here.
		 */
		public Message buildMessage( Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8, Object param9, Object param10  )
		{
			return new Message(this, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10);
		}	
	}

	

}
