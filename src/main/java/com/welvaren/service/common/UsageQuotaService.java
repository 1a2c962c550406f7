/*
 * Declares the quota checks made for a user before creating apps, starting processes or storing a
 * file of a given size.
 */
package com.welvaren.service.common;

import com.welvaren.domain.idm.User;

public interface UsageQuotaService {
	
	void checkCreateRuntimeApp(User user);
	
	void checkCreateRuntimeAppDefinition(User user);
	
	void checkCreateAppDefinition(User user);
	
	void checkStartProcess(User user);
	
	void checkFileLimit(User user, Long fileSize);
}
