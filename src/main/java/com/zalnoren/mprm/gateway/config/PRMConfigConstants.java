package com.zalnoren.mprm.gateway.config;

/**
 * Names of the agent's properties in the provisioning dictionary.
 */
public interface PRMConfigConstants
{
  /** Backend URL; built from GM_HOST, GM_PORT and TRANSPORT when missing. */
  String MANAGER_URL = "prm.manager.url";
  /** Gateway id assigned by the backend. */
  String GATEWAY_ID = "provisioning.spid";
  String PARENT_PATH = "prm.parent.path";
  String OWNER = "prm.owner";
  /** Semicolon-separated fallback backend URLs. */
  String REDUNDANT_LIST = "prm.redundant.list";
  /** Transport name, udp by default. */
  String TRANSPORT = "prm.transport";
  /** "true" asks the secure transport to authenticate the server. */
  String SERVER_AUTHENTICATION = "prm.authenticate";
  String SECURE = "prm.secure";
  String LOCAL_PORT = "prm.local.port";
  String DISPLAY_NAME = "prm.name";
  String LOCKED = "prm.locked";
  String PLATFORM_PROFILE = "prm.platform.profile";
  /** Backend host; "no" counts as missing. */
  String GM_HOST = "prm.gm.host";
  String GM_HOST_IP = "prm.gm.host.ip";
  String GM_PORT = "prm.gm.port";
  String BOOT_URL = "prm.boot.url";
}
