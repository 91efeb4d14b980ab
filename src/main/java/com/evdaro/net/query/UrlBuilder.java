package com.evdaro.net.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Class to build url in a more flexible format
 */
public final class UrlBuilder extends ParamMap {
	public String baseUrl;

	public UrlBuilder(String url) {
		this.baseUrl = url;
	}

	public final void addParam(String key, String value) {
			super.put (key.trim(), value.trim());
	}

	public final String buildUrl(String baseUrl) {
		if (baseUrl == null)
			return null;
		if (this.params == null || this.params.isEmpty())
			return baseUrl;

			StringBuffer url = new StringBuffer(baseUrl);
			url.append("?");

			StringBuffer params = new StringBuffer();
			boolean doAmp = false;
			for(Map.Entry<String, String> entry : this.params.entrySet()) {
				if (doAmp)
					params.append("&");
				String key = entry.getKey();
				String val = encode(entry.getValue());
				params.append(key);
				params.append("=");
				params.append(val);
				if (!doAmp)
					doAmp = true;
			}
			url.append(params.toString());

			return url.toString();
	}
	
	private String encode(String str) {
		String s = null;
		if (str != null) {
			try {
				s = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
