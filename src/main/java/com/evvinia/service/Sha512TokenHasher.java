/*
 * Hashes a stream token to the 128-character lowercase hex SHA-512 digest from Commons Codec; a
 * null token returns null.
 */
package com.evvinia.service;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import org.apache.commons.codec.digest.DigestUtils;

public class Sha512TokenHasher implements TokenHasher {

	WMSLogger logger = WMSLoggerFactory.getLogger(TokenHasher.class);
	
	@Override
	public String hash(String token) {
		if(token == null)
			return null;
		return DigestUtils.sha512Hex(token);
	}

}
