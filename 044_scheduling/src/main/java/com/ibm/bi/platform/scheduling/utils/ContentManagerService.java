package com.ibm.bi.platform.scheduling.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The Content Manager of the bus, for what the REST content service does not answer.
 */
public class ContentManagerService extends BusService {

	public ContentManagerService(HttpServletRequest request) throws ScheduleException {
		super(request, SchedulingMessageKeys.cm_service_failed);
	}

	/**
	 * The default names of the objects of the search paths, in their order; null for a path that
	 * selects nothing.
	 */
	public String[] resolveDefaultNames(String[] searchPaths) throws ScheduleException {
		String[] names = new String[searchPaths.length];
		try {
			for (int i = 0; i < searchPaths.length; i++) {
				List<?> objects = biBus.contentManager.query(searchPaths[i], new JsonArray("defaultName"), null, null);
				if (objects != null && !objects.isEmpty()) {
					names[i] = ((JsonObject) objects.get(0)).getString("defaultName");
				}
			}
		} catch (Exception e) {
			throw failed(e);
		}
		return names;
	}
}
