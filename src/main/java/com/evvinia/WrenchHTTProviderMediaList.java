/*
 * Serves a media list stored in an application instance as XML over HTTP, in one of four formats,
 * and falls back to crossdomain.xml handling when the path asks for it. A request is authenticated
 * first. Its query string is then split into parameters, and a recognised file name at the end of
 * the path can override the format, stream and application. The named application instance is
 * loaded, the media list is parsed, and the first segment's renditions are written out as F4M,
 * JWPlayer SMIL, JWPlayer RSS or plain SMIL. Every failure only logs and leaves the response
 * empty, which becomes a 404. The shared crossdomain handler gets its host in onBind and its
 * properties in setProperties.
 */
package com.evvinia;

import com.evvinia.common.NotObfuscated;
import com.wowza.util.HTTPUtils;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.http.HTTPCrossdomainHandler;
import com.wowza.wms.http.HTTProvider2Base;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.wowza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.medialist.MediaList;
import com.wowza.wms.medialist.MediaListRendition;
import com.wowza.wms.medialist.MediaListSegment;
import com.wowza.wms.util.MediaListUtils;
import com.wowza.wms.util.ModuleUtils;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.IVHost;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class WrenchHTTProviderMediaList extends HTTProvider2Base implements NotObfuscated
{
	/**
	 * The vhost is set in onBind and the properties in setProperties, so both must have run before
	 * a crossdomain.xml request is passed to this handler.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	private WMSLogger logger = WMSLoggerFactory.getLogger(WrenchHTTProviderMediaList.class);

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	/**
	 * The result is built in responseString. Every validation branch that fails logs a warning and
	 * leaves it null, and the block at the end turns null into a 404 and anything else into a
	 * text/xml body.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String responseString = null;
		String contentType = "text/xml";

		// When authentication fails, the method returns without writing anything itself, so the
		// response is whatever doHTTPAuthentication left in it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String queryStr = req.getQueryString();

		// a null query string means an invalid request
		if (queryStr == null)
		{
			// A crossdomain.xml request needs no query string.
			String ctx = req.getHeader("context");
			// Without a query string, only a crossdomain.xml path gets an answer; any other path
			// falls through to the 404 at the end.
			if (ctx != null && ctx.indexOf("crossdomain.xml") >= 0)
			{
				crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
				return;
			}
			logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Query string missing");
		}
		else
		{
			// convert the query string into Map for easy parameter parsing
			Map<String, String> qsMap = HTTPUtils.splitQueryStr(queryStr);

			// parse the query string
			String streamName = null;
			String appName = null;
			String outputFormat = "smil";
			// The Host header is the default domain for the generated base URLs, and it keeps the
			// port if the client sent one. A domain parameter in the query replaces it.
			String domainName = req.getHeader("host");
			String protocol = "rtmp";
			String userName = "";
			String sessionId = "";
			
			// get the context / path of the request
			String ctx = req.getHeader("context");

			if (ctx != null)
			{
				if (ctx.indexOf("crossdomain.xml") >= 0)
				{
					logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: crossdomain.xml request");
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				// get the base path from the context
				int rIdx = ctx.indexOf("?");
				// Cutting the context at "?" leaves only the path for the suffix checks and the
				// URL parsing below, e.g. "/vod/smil:x.smil/jwplayer.rss?t=1" becomes
				// "/vod/smil:x.smil/jwplayer.rss".
				if (rIdx >= 0)
					ctx = ctx.substring(0, rIdx);

				ctx = HTTPStreamerUtils.urlDecode(ctx);

				// get the define parameters
				if (qsMap.get("streamname") != null)
					streamName = qsMap.get("streamname");
				
				if (qsMap.get("format") != null)
					outputFormat = qsMap.get("format");
					
				if (qsMap.get("application") != null)
					appName = qsMap.get("application");

				if (qsMap.get("protocol") != null)
					protocol = qsMap.get("protocol");

				if (qsMap.get("domain") != null)
					domainName = qsMap.get("domain");

				// these values are written into the generated XML
				protocol = StringEscapeUtils.escapeXml(protocol);
				domainName = StringEscapeUtils.escapeXml(domainName);
				
				// qsAdd stays empty unless the query holds at least one parameter other than the
				// five known keys. In that case it becomes "?" plus the whole query as reassembled
				// by HTTPUtils, XML-escaped, and is appended to every generated base URL.
				String qsAdd = "";

				Set<String> keyParms = new HashSet<String>();
				keyParms.add("streamname");
				keyParms.add("format");
				keyParms.add("application");
				keyParms.add("protocol");
				keyParms.add("domain");
				for (Map.Entry<String, String> entry : qsMap.entrySet())
				{
					// The assignment runs once for each unknown key but produces the same string
					// each time, so the number of extra parameters does not change qsAdd.
					if (!keyParms.contains(entry.getKey()))
						qsAdd = "?" + StringEscapeUtils.escapeXml(HTTPUtils.assembleQueryStr(qsMap, true));
				}

				// check if the context had a trailing file name that gives the output format
				boolean matchSMIL = false;
				// A recognised file name at the end of the path takes priority over the format
				// parameter. Each of the four suffixes also turns on path parsing below.
				if (ctx.endsWith("jwplayer.rss"))
				{
					outputFormat = "rss.jwplayer";
					matchSMIL = true;
				}
				else if (ctx.endsWith("jwplayer.smil"))
				{
					outputFormat = "smil.jwplayer";
					matchSMIL = true;
				}
				else if (ctx.endsWith("medialist.smil"))
				{
					outputFormat = "smil";
					matchSMIL = true;
				}
				else if (ctx.endsWith("manifest-rtmp.f4m"))
				{
					outputFormat = "f4m.rtmp";
					matchSMIL = true;
				}

				if (matchSMIL)
				{
					// use cupertino for format extraction
					CupertinoStreamingURL url = new CupertinoStreamingURL(ctx, true);
					if (url != null)
					{
						streamName = url.getStreamName();
						appName = url.getAppName() + "/" + url.getAppInstanceName();
					}
				}

				// check for the required parameters
				if (streamName == null)
				{
					logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Streamname not specified");
				}
				else if (appName == null)
				{
					logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application name not specified");
				}
				else
				{
					// Get the application instance.
					String appInstanceName = "_definst_";

					// Check to see if we are using an alternate application instance.
					int appInstNameStartsAt = appName.indexOf("/");
					// A slash at index 0 is not treated as a separator. For example, "live/inst1"
					// gives application "live" and instance "inst1", while "live" alone keeps the
					// instance "_definst_".
					if (appInstNameStartsAt > 0)
					{
						// Extract the application instance name from full application name
						appInstanceName = appName.substring(appInstNameStartsAt + 1);
						appName = appName.substring(0, appInstNameStartsAt);
					}

					// Get the application.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application could not be loaded: " + appName);
					}
					else
					{
						// Get the application instance.
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application instance could not be loaded: " + appName + "/" + appInstanceName);
						}
						else
						{
							// split the stream name into the MediaList's name and its extension
							String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, "smil");
							// The extension and the name are passed separately to the
							// content-type check and to the MediaList parser.
							String mediaListName = streamParts[0];
							String streamExt = streamParts[1];

							// Only a media reader content type of 2 continues; any other value for
							// the extension logs a warning and ends in a 404.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Stream is not a MediaList: " + appName + "/" + appInstanceName + "/" + streamExt + ":" + mediaListName);
							}
							else
							{
								// load the MediaList
								MediaList ml = MediaListUtils.parseMediaList(appInstance, mediaListName, streamExt, null);
								if (ml == null)
								{
									logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: MediaList not found: " + appName + "/" + appInstanceName + "/" + streamExt + ":" + mediaListName);
								}
								else
								{
									// The format is compared case-insensitively. Any value not
									// matched here, including the default "smil", falls through to
									// the media list's own SMIL output.
									if (outputFormat.equalsIgnoreCase("f4m.rtmp"))
									{
										StringBuffer sb = new StringBuffer();
										sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
										sb.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">");
										sb.append("	<id>" + StringEscapeUtils.escapeXml(mediaListName) + "</id>");
										sb.append("	<mimeType>video/mp4</mimeType>");
										sb.append("	<streamType>live</streamType>");
										sb.append("	<deliveryType>streaming</deliveryType>");
										sb.append("	<baseURL>" + protocol + "://" + domainName + "/" + StringEscapeUtils.escapeXml(appName) + "/" + StringEscapeUtils.escapeXml(appInstanceName) + qsAdd + "</baseURL>");
										// Only the first segment's renditions are listed. With no
										// segment, the manifest has its header elements but no
										// media entries.
										MediaListSegment segment = ml.getFirstSegment();
										if (segment != null)
										{
											List<MediaListRendition> renditions = segment.getRenditions();
											for (MediaListRendition rendition : renditions)
											{
												String nameAttr = "";
												if (rendition.getName() != null)
													nameAttr = " url=\"" + rendition.getName() + "\"";
												
												String widthAttr = "";
												String heightAttr = "";
												if (rendition.getWidth() > 0)
													widthAttr = " width=\"" + rendition.getWidth() + "\"";
												if (rendition.getHeight() > 0)
													heightAttr = " height=\"" + rendition.getHeight() + "\"";
												
												String bitrateAttr = "";
												if (rendition.getBitrateTotal() > 0)
													bitrateAttr = " bitrate=\"" + rendition.getBitrateTotal() / 1000 + "\"";
												
												sb.append("	<media" + nameAttr + bitrateAttr + widthAttr + heightAttr + "/>");
											}
										}
										sb.append("</manifest>");
										responseString = sb.toString();
									}
									else if (outputFormat.equalsIgnoreCase("smil.jwplayer"))
									{
										StringBuffer sb = new StringBuffer();
										
										String timeParm = "";
										if (sessionId != null)
											timeParm = "?t=" + userName;
										
										sb.append("<smil>\n");
										sb.append("	<head>\n");
										sb.append("		<meta base=\"" + protocol + "://" + domainName + "/" + StringEscapeUtils.escapeXml(appName) + "/" + StringEscapeUtils.escapeXml(appInstanceName) + qsAdd + "\" />\n");
										sb.append("	</head>\n");
										sb.append("	<body>\n");
										sb.append("		<switch>\n");
										MediaListSegment segment = ml.getFirstSegment();
										if (segment != null)
										{
											List<MediaListRendition> renditions = segment.getRenditions();
											for (MediaListRendition rendition : renditions)
											{
												// Renditions of type 18 are left out of the JWPlayer
												// SMIL switch only; the F4M and RSS branches keep
												// them.
												if (rendition.getType() == 18)
													continue;
												
												String nameAttr = "";
												if (rendition.getName() != null)
													nameAttr = " src=\"" + rendition.getName() + "\"";
												
												String widthAttr = "";
												String heightAttr = "";
												if (rendition.getWidth() > 0)
													widthAttr = " width=\"" + rendition.getWidth() + "\"";
												if (rendition.getHeight() > 0)
													heightAttr = " height=\"" + rendition.getHeight() + "\"";
													
												String bitrateAttr = "";
												if (rendition.getBitrateTotal() > 0)
													bitrateAttr = " system-bitrate=\"" + rendition.getBitrateTotal() + "\"";
												
												sb.append("			<video" + nameAttr + bitrateAttr + widthAttr + heightAttr + "/>\n");
											}
										}
										sb.append("		</switch>\n");
										sb.append("	</body>\n");
										sb.append("</smil>\n");

										responseString = sb.toString();
									}
									else if (outputFormat.equalsIgnoreCase("rss.jwplayer"))
									{
										StringBuffer sb = new StringBuffer();
										sb.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:jwplayer=\"http://developer.longtailvideo.com/\">\n");
										sb.append("	<channel>\n");
										sb.append("		<item>\n");
										// Both the item title and the item description are the
										// escaped media list name.
										sb.append("			<title>" + StringEscapeUtils.escapeXml(mediaListName) + "</title>\n");
										sb.append("			<description>" + StringEscapeUtils.escapeXml(mediaListName) + "</description>\n");
										sb.append("			<jwplayer:streamer>" + protocol + "://" + domainName + "/" + StringEscapeUtils.escapeXml(appName) + "/" + StringEscapeUtils.escapeXml(appInstanceName) + qsAdd + "</jwplayer:streamer>\n");
										sb.append("			<media:group>\n");
										MediaListSegment segment = ml.getFirstSegment();
										if (segment != null)
										{
											List<MediaListRendition> renditions = segment.getRenditions();
											for (MediaListRendition rendition : renditions)
											{
												String nameAttr = "";
												if (rendition.getName() != null)
													nameAttr = " url=\"" + rendition.getName() + "\"";
												
												String widthAttr = "";
												String heightAttr = "";
												if (rendition.getWidth() > 0)
													widthAttr = " width=\"" + rendition.getWidth() + "\"";
												if (rendition.getHeight() > 0)
													heightAttr = " height=\"" + rendition.getHeight() + "\"";

												String bitrateAttr = "";
												if (rendition.getBitrateTotal() > 0)
													bitrateAttr = " bitrate=\"" + rendition.getBitrateTotal() / 1000 + "\"";
												
												sb.append("				<media:content" + nameAttr + bitrateAttr + widthAttr + heightAttr + "/>\n");
											}
										}
										sb.append("			</media:group>\n");
										sb.append("		</item>\n");
										sb.append("	</channel>\n");
										sb.append("</rss>");

										responseString = sb.toString();
									}
									else
										responseString = ml.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			if (responseString != null)
			{
				// contentType is never changed from "text/xml", so every format is sent with that
				// type, and the body is encoded as UTF-8.
				resp.setHeader("Content-Type", contentType);
				resp.getOutputStream().write(responseString.getBytes("UTF-8"));
			}
			else
			{
				// respond with a HTTP 404 error
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// A failure while writing is only logged; the response code is not changed here.
			logger.error("WrenchHTTPProviderMediaList.onHTTPRequest ", e);
		}
	}
}
