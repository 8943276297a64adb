/*
 * Turns JSON results into JAX-RS responses, passing every builder through soapContext.saveState
 * before it is built. Query responses honour the cache validator in the data. "GONE" yields 410
 * and "NOT_SUPPORTED" disables tagging. Any other validator becomes an ETag checked against the
 * request's conditional headers. Add, delete and update results map to 201 with Location, 200 with
 * a count, and 204.
 */
package com.ibm.bi.soap.restful;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Responder
{
	private static final Logger logger = LoggerFactory.getLogger(Responder.class);
	protected SoapContext soapContext;
	private Request request;

	public Responder(SoapContext soapContext, Request request)
	{
		this.soapContext = soapContext;
		this.request = request;
	}

	public Response cmQueryResponse(JsonObject data, boolean allowNotFound)
	{
		return queryResponse(data, allowNotFound).build();
	}

	protected Response.ResponseBuilder queryResponse(JsonObject data, boolean allowNotFound)
	{
		Response.ResponseBuilder builder = null;
		String cacheValidator = data.getString("cacheValidator");
		// A GONE status is set here, so the body branch below is skipped and the response has no
		// entity or ETag.
		if ("GONE".equals(cacheValidator))
		{
			builder = Response.status(Response.Status.GONE);
			cacheValidator = null;
		}
		else if ("NOT_SUPPORTED".equals(cacheValidator))
		{
			cacheValidator = null;
		}
		EntityTag etag = null;
		boolean privateCC = true;
		if (cacheValidator != null)
		{
			etag = new EntityTag(cacheValidator);
			privateCC = !isPublicEtag(cacheValidator);
			// JAX-RS returns null when the request's preconditions pass, leading to a full
			// response. Otherwise it returns a ready builder, such as 304 for a matching
			// If-None-Match.
			builder = request.evaluatePreconditions(etag);
		}
		if (builder == null)
		{
			JsonArray objects = data.getArray("objects");

			JsonObject result = new JsonObject();
			result.put("data", objects);

			// An empty result becomes 404 only when the caller allows it; the body is still
			// {"data": []}.
			if (objects.isEmpty() && allowNotFound)
			{
				builder = Response.status(Response.Status.NOT_FOUND);
			}
			else
			{
				builder = Response.ok();
			}

			builder.entity(result).cacheControl(createCC(privateCC));
		}
		// The ETag is attached to both a full response and a precondition response.
		if (etag != null)
		{
			builder = builder.tag(etag);
		}
		return soapContext.saveState(builder);
	}

	protected CacheControl createCC(boolean isPrivate)
	{
		CacheControl cc = new CacheControl();
		cc.setPrivate(isPrivate);
		cc.setMustRevalidate(true);
		cc.setNoTransform(false);

		return cc;
	}

	private boolean isPublicEtag(String cacheValidator)
	{
		// A validator starting with "41-" gives a public Cache-Control; all others stay private.
		return cacheValidator.startsWith("41-");
	}

	public Response cmAddResponse(JsonObject data)
	{
		String uri = "";
		try
		{
			// A missing link anywhere in _meta.links.self.url throws NullPointerException, which
			// is caught. The Location header is then sent as an empty string.
			uri = (String) data.getObject("_meta").getObject("links").getObject("self").get("url");
		}
		catch (NullPointerException npe)
		{
			logger.error("Unable to locate _meta.links.self.url property");
		}
		return soapContext.saveState(Response.status(Response.Status.CREATED).header("Location", uri)).build();
	}

	public Response cmAddResponse(JsonArray data)
	{
		String uri = "";
		try
		{
			uri = (String) data.getObject(0).getObject("_meta").getObject("links").getObject("self").get("url");
		}
		catch (NullPointerException npe)
		{
			logger.error("Unable to locate _meta.links.self.url proeprty");
		}
		// Only the first array element supplies the Location and becomes the response body.
		return soapContext.saveState(Response.status(Response.Status.CREATED).entity(data.get(0)).header("Location", uri)).build();
	}

	public Response cmDeleteResponse(Long count)
	{
		JsonObject result = new JsonObject();
		result.put("count", count);
		// The count is wrapped as {"count": n} with status 200.
		return soapContext.saveState(Response.ok(result)).build();
	}

	/**
	 * The updated data is not sent back; both overloads answer 204 No Content.
	 */
	public Response cmUpdateResponse(JsonArray data)
	{
		return noContent();
	}

	public Response cmUpdateResponse(JsonObject data)
	{
		return noContent();
	}

	public Response noContent()
	{
		return soapContext.saveState(Response.noContent()).build();
	}

}
