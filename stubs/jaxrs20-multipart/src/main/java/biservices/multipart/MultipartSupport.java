/*
 * Stand-in for the former server's JAX-RS multipart API: turns on Jersey multipart (its MultiPart reader, which
 * AttachmentListReader reads with) in the applications that take attachments.
 */
package biservices.multipart;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

@Provider
public class MultipartSupport implements Feature {

	@Override
	public boolean configure(FeatureContext context) {
		context.register(MultiPartFeature.class);
		return true;
	}
}
