/*
 * Stand-in for the former server's JAX-RS multipart API: reads a multipart request body (Jersey multipart's
 * MultiPart) as the list of its parts, in order, for resource methods that take a List<IAttachment>.
 */
package biservices.multipart;

import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.MultiPart;

@Provider
@Consumes("multipart/*")
public class AttachmentListReader implements MessageBodyReader<List<IAttachment>> {

	@Context
	private Providers providers;

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return List.class.equals(type) && genericType instanceof ParameterizedType
				&& IAttachment.class.equals(((ParameterizedType) genericType).getActualTypeArguments()[0]);
	}

	@Override
	public List<IAttachment> readFrom(Class<List<IAttachment>> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		MultiPart multiPart = providers.getMessageBodyReader(MultiPart.class, MultiPart.class, annotations, mediaType)
				.readFrom(MultiPart.class, MultiPart.class, annotations, mediaType, httpHeaders, entityStream);
		List<IAttachment> attachments = new ArrayList<>();
		for (BodyPart part : multiPart.getBodyParts()) {
			attachments.add(new Attachment(part));
		}
		return attachments;
	}

	private static final class Attachment implements IAttachment {

		private final BodyPart part;

		Attachment(BodyPart part) {
			this.part = part;
		}

		@Override
		public MultivaluedMap<String, String> getHeaders() {
			return part.getHeaders();
		}

		@Override
		public String getHeader(String name) {
			return part.getHeaders().getFirst(name);
		}

		@Override
		public DataHandler getDataHandler() {
			return new DataHandler(new DataSource() {

				@Override
				public InputStream getInputStream() {
					return ((BodyPartEntity) part.getEntity()).getInputStream();
				}

				@Override
				public OutputStream getOutputStream() throws IOException {
					throw new IOException("an attachment of a request is read-only");
				}

				@Override
				public String getContentType() {
					return part.getMediaType().toString();
				}

				@Override
				public String getName() {
					return part.getContentDisposition() == null ? null : part.getContentDisposition().getFileName();
				}
			});
		}
	}
}
