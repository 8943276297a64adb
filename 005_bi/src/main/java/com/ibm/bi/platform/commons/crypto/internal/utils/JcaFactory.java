package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A factory for accessing JCA artifacts, such as Secure Random. Its purpose is to serve as a layer than can be configured to change
 * certain details on how calls are routed to the JRE or external JCE, such as Bouncy Castle.
 * 
 */
public class JcaFactory {

    /**
     * One shared BouncyCastle provider instance is passed directly to getInstance, so it never has
     * to be registered with Security.
     */
    private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();

    /**
     * Public and mutable. Assigning another config changes routing for all later calls, including
     * the SHA1PRNG fallback in JVMEnvironment.
     */
    public static JcaProvidersConfig jcaProvidersConfig = JcaProvidersConfig.defaultConfig;

    /**
     * Get a JCA instance of the given class for the given algorithm. It considers the Jca routing configuration set through
     * JcaFactory.JcaProvidersConfig to find the provider to use.
     * 
     * @param artifactClass the service class to instantiate
     * @param algorithm the algorithm string
     * @param <T> the type to be instantiated
     * @return the instantiated object
     * @throws JcaFactory.CouldNotGetInstanceException thrown when the reflective getInstance call fails or no instance could be
     *             created
     */
    public static <T> T getInstance(Class<T> artifactClass, String algorithm) throws CouldNotGetInstanceException {

        // An unbound class or algorithm routes to JRE_DEFAULT.
        JcaProvidersConfig.ProviderType providerType = jcaProvidersConfig.providerType(artifactClass, algorithm);

        try {

            switch (providerType) {
                case JRE_DEFAULT:
                    // getDeclaredMethod finds only methods declared on artifactClass itself, so
                    // that class must declare the static getInstance overload. The receiver is
                    // null because the method is static.
                    Method getInstance = artifactClass.getDeclaredMethod("getInstance", String.class);

                    Object v = getInstance.invoke(null, algorithm);

                    return (T) v;
                case JRE_EXPLICIT:
                    getInstance = artifactClass.getDeclaredMethod("getInstance", String.class, String.class);
                    // The provider name is the one recorded when the binding was made, or the
                    // name on the shared enum constant if none was recorded.
                    Object o = getInstance.invoke(null, algorithm, jcaProvidersConfig.providerName(artifactClass, algorithm, providerType));

                    return (T) o;
                case BOUNCY_CASTLE:
                    Method getInstanceForBouncyCastle = artifactClass.getDeclaredMethod("getInstance", String.class, Provider.class);

                    Object ov = getInstanceForBouncyCastle.invoke(null, algorithm, BOUNCY_CASTLE_PROVIDER);
                    return (T) ov;
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // These failures mean the class has no usable getInstance. They surface as an
            // unchecked exception, not as CouldNotGetInstanceException.
            throw new IllegalArgumentException("the given artifact class is not JCA style instantiable");
        } catch (InvocationTargetException e) {
            // Unwrapped so that the cause is the provider's own exception, such as
            // NoSuchAlgorithmException.
            throw new CouldNotGetInstanceException(e.getTargetException());
        }

        // Each enum constant returns inside the switch, so this is reached only if a constant is
        // added without a case.
        throw new CouldNotGetInstanceException(null);
    }

    /**
     * The exception class is required for signaling an exceptional condition within the reflection-based implementation
     */
    public static class CouldNotGetInstanceException extends Exception {
        public CouldNotGetInstanceException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * base class for providing JCA routing configuration
     */
    public static abstract class JcaProvidersConfig {
        /**
         * The default JCA routing configuration, which is an instance of CAMJcaProvidersConfig
         */
        public static JcaProvidersConfig defaultConfig = new CAMJcaProvidersConfig();

        /**
         * Keyed by artifact class, then by lowercased algorithm. It is filled during construction
         * through config().
         */
        private Map<Class, Map<String, ProviderType>> jcaClassToAlgorithmToProviderType = new HashMap<>();

        private Map<Class, Map<String, String>> jcaClassToAlgorithmToProviderName = new HashMap<>();

        private String providerName(Class providerClass, String algorithm, ProviderType providerType) {
            Map<String, String> algorithmToProviderName = jcaClassToAlgorithmToProviderName.get(providerClass);
            String name = algorithmToProviderName == null ? null : algorithmToProviderName.get(algorithm.toLowerCase());
            return name != null ? name : providerType.jreRegisteredProviderName;
        }

        public JcaProvidersConfig() {
            // Called from the superclass constructor, so a subclass's own field initializers have
            // not yet run when config() binds. This class's map is already initialized at that
            // point.
            config();
        }

        /**
         * Provide the routing configuration for JCA artifact instantiation by using the bind method
         */
        protected abstract void config();

        /**
         * Query for an instance of ProviderType given a JCA artifact class and an algorithm string.
         * 
         * @param providerClass the JCA artifact class
         * @param algorithm the algorithm string
         * @return the ProviderType that has to be used to instantiate the JCA artifact for this algorithm
         */
        public ProviderType providerType(Class providerClass, String algorithm) {
            Map<String, ProviderType> algorithmToProviderType = jcaClassToAlgorithmToProviderType.get(providerClass);
            ProviderType providerType = null;
            if (algorithmToProviderType != null) {
                // Lowercasing makes lookups case-insensitive: "SHA1PRNG" matches a binding made as
                // "sha1prng". A null algorithm throws NullPointerException only when the class has
                // bindings.
                providerType = algorithmToProviderType.get(algorithm.toLowerCase());
            }
            //the default behavior
            if (providerType != null) {
                return providerType;
            } else {
                return ProviderType.JRE_DEFAULT;
            }
        }

        /**
         * Bind a JCA artifact class with an algorithm.and a provider type
         * 
         * @param jcaArtifact the JCA artifact class
         * @param algorithm the algorithm
         * @param providerType the ProviderType value for this algorithm
         */
        protected void bind(Class jcaArtifact, String algorithm, ProviderType providerType) {
            Map<String, ProviderType> algorithmToProviderType = jcaClassToAlgorithmToProviderType.get(jcaArtifact);

            if (algorithmToProviderType == null) {
                algorithmToProviderType = new HashMap<>();
            }
            // Binding the same class and algorithm again overwrites the earlier provider type.
            algorithmToProviderType.put(algorithm.toLowerCase(), providerType);
            jcaClassToAlgorithmToProviderType.put(jcaArtifact, algorithmToProviderType);
            jcaClassToAlgorithmToProviderName.computeIfAbsent(jcaArtifact, k -> new HashMap<>()).put(algorithm.toLowerCase(),
                    providerType == ProviderType.JRE_EXPLICIT ? providerType.jreRegisteredProviderName : null);
        }

        /**
         * The Provider Type definition
         */
        public static enum ProviderType {
            JRE_DEFAULT,
            /**
             * This provider types has an associated property: a provider name
             */
            JRE_EXPLICIT,
            BOUNCY_CASTLE;

            /**
             * this is the name of the JRE registered Provider, used as second argument in getInstance
             */
            public String jreRegisteredProviderName;

            /**
             * This method is to be used in builder style.
             * 
             * @param jreRegisteredProviderName the name of the Jre Registered Provider
             * @return ProviderType.JRE_EXPLICIT, already appropriately configured
             */
            public ProviderType withJreRegisteredProviderName(String jreRegisteredProviderName) {
                // This mutates the single JVM-wide JRE_EXPLICIT constant; bind records the name
                // current at binding time for each binding.
                if (this == JRE_EXPLICIT) {
                    this.jreRegisteredProviderName = jreRegisteredProviderName;

                    return this;
                } else {
                    throw new IllegalArgumentException("provider name can only be specified for JRE_EXPLICIT provider type ");
                }

            }
        }

    }
}
