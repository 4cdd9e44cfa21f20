package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for manage the streams
 * 
 */
public class StreamManager
{
	public static final String RESPONSE_CONTENT_TYPE = "";
	public static final String RESPONSE_BUFFER_SIZE = "";
	public static final String RESPONSE_CHARACTER_ENCODING = "";
	
	private Map<String, HttpServletRequest> requests = new ConcurrentHashMap<String, HttpServletRequest>();
	private Map<String, HttpServletResponse> responses = new ConcurrentHashMap<String, HttpServletResponse>();
	private Map<String, CountDownLatch> latches = new ConcurrentHashMap<String, CountDownLatch>();

	// texts are kept encoded and decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	public StreamManager()
	{
		super();
	}

	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 42;
					break;
				case 1:
					mask = 103;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 52;
					break;
				default:
					mask = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Tells whether the <code>HttpServletResquest</code> is a stream; every request is treated as one
	 * @param request the <code>HttpServletResquest</code> to evaluate
	 * @return always true
	 */
	public boolean isStreamRequest(HttpServletRequest request)
	{
		return true;
	}

	/**
	 * Returns the request id —if the <code> HttpServletResponse</code> is part of a streaming set— otherwise will return null
	 * @param request the <code>HttpServletRequest</code> that will be evaluated
	 * @return the id of the <code>HttpServletResponse</code>
	 */
	public String isStreamResponse(HttpServletRequest request)
	{
		return Util.getParamIgnoreCase(STRINGS[9], request);
	}

	/**
	 * Tracks the incoming(request) stream an join with the outgoing(response) stream to connect 
	 * both streams in a pass through
	 * @param requestId the requestId associated with the request and response 
	 * @param request the request that contains the data that will be associated to the response
	 * @throws Exception if the corresponding HttpServletResponse was not found
	 */
	public void readFromRequest(String requestId, HttpServletRequest request) throws Exception
	{
		if (!responses.containsKey(requestId))
			throw new Exception(STRINGS[0] + requestId + STRINGS[1]);
		requests.put(requestId, request);
		streamResponse(requestId);
	}

	/**
	 * Tracks the outgoing (response) stream and join it with an incoming (request) stream to 
	 * connect both streams in a pass through
	 * @param requestId the requestId associated with the request and response 
	 * @param response the response that will be associated to the request
	 */
	public void writeToResponse(String requestId, HttpServletResponse response)
	{
		responses.put(requestId, response);				   // put the response in the map
		latches.put(requestId, new CountDownLatch(1));	   // save the Latch
	}

	/**
	 * Will force the thread to wait until the stream of the given request has been written,
	 * without limit when the wait time is not positive
	 * @param requestId
	 * @param waitInMiliSeconds
	 * @throws InterruptedException
	 */
	public void await(String requestId, long waitInMiliSeconds, TimeUnit timeunit) throws InterruptedException
	{
		CountDownLatch latch = latches.get(requestId);
		if (latch != null)
		{
			if (waitInMiliSeconds <= 0)
				latch.await();
			else
				latch.await(waitInMiliSeconds, timeunit);
		}
	}

	/**
	 * This method will wait until the merge of the request and response streams in progress is done
	 * @param requestId
	 * @param waitInMiliSeconds
	 * @param timeunit
	 * @return true if the stream was in progression, otherwise false
	 * @throws InterruptedException
	 */
	public boolean awaitIfMergeInProgress(String requestId, long waitInMiliSeconds, TimeUnit timeunit) throws InterruptedException
	{
		boolean merge = false;
		
		// Return false when the request or the response was not found
		if (!requests.containsKey(requestId) || !responses.containsKey(requestId))
		{
			// clean the requestId in case that the request or response can't be found
			requests.remove(requestId);
			responses.remove(requestId);
			latches.remove(requestId);
			return false;
		}

		await(requestId, waitInMiliSeconds, timeunit);
		
		// the wait is over, so the merge was in progress
		merge = true;
		
		return merge;
	}

	private void streamResponse(String requestId) throws Exception
	{
		try
		{
			if (requests.containsKey(requestId) && responses.containsKey(requestId))
			{
				HttpServletRequest request = requests.get(requestId);
				HttpServletResponse response = responses.get(requestId);

				response.setHeader(STRINGS[5], STRINGS[3]);

				// take the stream information from the request and set the response with the same values
				String contentType = request.getHeader(STRINGS[6]);
				if (contentType == null)
					contentType = request.getContentType();
				response.setContentType(contentType);
				if (request.getHeader(STRINGS[4]) != null)
					response.setBufferSize(Integer.parseInt(request.getHeader(STRINGS[2])));
				String characterEncoding = request.getHeader(STRINGS[8]);
				if (characterEncoding == null)
					characterEncoding = STRINGS[7];
				response.setCharacterEncoding(characterEncoding);
				
				StreamUtil.writeToStreamNoBuffer(request.getInputStream(), response.getOutputStream());
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		// try to clean the requestId in case that an error occurs
		finally
		{
			requests.remove(requestId);
			responses.remove(requestId);
			CountDownLatch latch = latches.remove(requestId);
			if (latch != null)
				latch.countDown();
		}
	}

}
