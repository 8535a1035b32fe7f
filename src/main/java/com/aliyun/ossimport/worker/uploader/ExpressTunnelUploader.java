/*
 * Builds an OSS uploader whose client sends every request through an express-tunnel proxy; the
 * upload logic is inherited unchanged. The constructor shuts down the client the parent built and
 * replaces it with one configured with the proxy host and port, a fixed set of proxy headers, and
 * a signer list holding one signer. That signer adds a proxy authorization header, computed from
 * the tunnel auth token over the request's canonical string. The resource path it signs depends on
 * whether the endpoint host is an IP address or localhost, the same test that sets the client's
 * second-level-domain mode.
 */
package com.aliyun.ossimport.worker.uploader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.Credentials;
import com.aliyun.oss.common.auth.RequestSigner;
import com.aliyun.oss.common.auth.ServiceSignature;
import com.aliyun.oss.common.comm.RequestMessage;
import com.aliyun.oss.internal.OSSUtils;
import com.aliyun.oss.internal.SignUtils;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExpressTunnelUploader extends OssUploader {
	
	/**
	 * Holds only the tunnel auth token: access key id and secret both return null, so the token is
	 * the one value the signer reads from it.
	 */
	class ExpressTunnelCredentials implements Credentials {
		
		private String securityToken;
		
		public ExpressTunnelCredentials(String securityToken) {
			this.securityToken = securityToken;
		}
		
		public String getAccessKeyId() {
			return null;
		}

		public String getSecretAccessKey() {
			return null;
		}

		@Override
		public String getSecurityToken() {
			return securityToken;
		}

		public boolean useSecurityToken() {
			return true;
		}
	}
	
	class ExpressTunnelRequestSigner implements RequestSigner {

		private Credentials creds;
		
		public ExpressTunnelRequestSigner(Credentials creds) {
			this.creds = creds;
		}
		
		@Override
		public void sign(RequestMessage request) throws ClientException {
			String authToken = creds.getSecurityToken();
			String canonicalString = SignUtils.buildCanonicalString(request.getMethod().toString(),
					buildResourcePath(request), request, null);
			String signature = ServiceSignature.create().computeSignature(authToken, canonicalString);
            request.addHeader(StringUtils.HEADER_ET_PROXY_AUTH, signature);
		}
		
		private String buildResourcePath(RequestMessage request) {
			String bucketName = request.getBucket();
	        String key = request.getKey();

	        String resourcePath = "/";
	        
			if (isIpOrLocalhost(request.getEndpoint())) {
		        resourcePath = "/" + ((bucketName != null) ? bucketName + "/" : "") + ((key != null) ? key : "");	
			}
			else {
		        resourcePath = "/" + ((key != null) ? key : "");
			}
			
			return resourcePath;
		}
	}
	
	/**
	 * The literal host "localhost" is true at once. Otherwise the host is resolved, and the result
	 * is true when the address's host name equals its textual address, which is what getHostName
	 * returns when no name is found for the address. A host that cannot be resolved gives false.
	 */
	private static boolean isIpOrLocalhost(URI uri) {
		if(uri.getHost().equals("localhost")) {
			return true; 
		}
		
		InetAddress ia;
		try {
			ia = InetAddress.getByName(uri.getHost());
		} catch (UnknownHostException e) {
			return false;
		}
		
        if(ia.getHostName().equals(ia.getHostAddress())) {
        	return true;
        }
        else {
        	return false;
        }
	}
	
	public ExpressTunnelUploader(Protocol.TaskConfig taskConfig) {
		super(taskConfig);

		if (client != null) {
			client.shutdown(); // Shutdown for re-configuration
		}
		
		// Starts from a fresh configuration, so the parent's CNAME exclude list and
		// platform-specific user agent are not carried over; CNAME support is turned off instead.
		ClientConfiguration conf = new ClientConfiguration();
		conf.setSupportCname(false);
		conf.setConnectionTimeout(GlobalConfig.getSocketTimeout());
		conf.setSocketTimeout(GlobalConfig.getSocketTimeout());
		conf.setUserAgent("ossimport2.0/2.3.4");
		
		Protocol.ExpressTunnel expressTunnel = taskConfig.getExpressTunnel();
		
		URI rawEndpoint = null;
		try {
			// Only the host and a positive port are taken from the proxy URI; a URI without a port
			// reports -1 and leaves the default proxy port.
			URI uri = new URI(expressTunnel.getExpressTunnelProxyHost());
			conf.setProxyHost(uri.getHost());

			if(uri.getPort() > 0) {
				conf.setProxyPort(uri.getPort());	
			}
			
			// A malformed proxy host or OSS domain ends up here, is logged, and is rethrown as
			// IllegalArgumentException carrying the proxy host string.
			rawEndpoint = new URI(ossConfig.getDomain());
		}
		catch (URISyntaxException e) {
			LogPrint.error("parse express tunnel host failed, exception:"+StringUtils.getStackTrace(e));
			throw new IllegalArgumentException(expressTunnel.getExpressTunnelProxyHost());
		}
		
		// This list replaces the signer handlers with one proxy signer that reads only the tunnel
		// token.
		Credentials credentials = new ExpressTunnelCredentials(expressTunnel.getExpressTunnelAuthToken());
		ExpressTunnelRequestSigner proxySigner = new ExpressTunnelRequestSigner(credentials);
		List<RequestSigner> signerHandlers = new LinkedList<RequestSigner>();
		signerHandlers.add(proxySigner);
		conf.setSignerHandlers(signerHandlers);
		
		// Path-style addressing for IP or localhost endpoints matches the bucket-in-path resource
		// path that the proxy signer builds for the same case.
		conf.setSLDEnabled(isIpOrLocalhost(rawEndpoint));
    	
		Map<String, String> proxyHeaders = new LinkedHashMap<String, String>();
		proxyHeaders.put(StringUtils.HEADER_ET_PROXY_TYPE, expressTunnel.getExpressTunnelProxyType());
		proxyHeaders.put(StringUtils.HEADER_ET_PROXY_USER, expressTunnel.getExpressTunnelProxyUser());
		proxyHeaders.put(StringUtils.HEADER_ET_PROXY_DEST, expressTunnel.getExpressTunnelProxyDest());
		proxyHeaders.put(StringUtils.HEADER_ET_PROXY_DEST_REGION, expressTunnel.getExpressTunnelProxyDest());
		// conf is passed in, so the settings applied above, such as the SLD flag, are in effect
		// when the real host is computed from the raw domain and bucket.
		proxyHeaders.put(StringUtils.HEADER_ET_PROXY_REAL_HOST, OSSUtils.determineFinalEndpoint(rawEndpoint, ossConfig.getBucket(), conf).toString());
		conf.setDefaultHeaders(proxyHeaders);
		
		// The default headers set on conf go on the requests of this new client, which keeps the
		// target's domain and access keys.
		client = new OSSClient(ossConfig.getDomain(), ossConfig.getAccessId(), ossConfig.getSecretKey(), conf);
		LogPrint.info("new express tunnel uploader, config:"+taskConfig.toString());	
	}		
}
