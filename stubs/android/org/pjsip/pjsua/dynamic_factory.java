// Stand-in for the SIP stack's extra codec entry.
package org.pjsip.pjsua;

public class dynamic_factory {
	pj_str_t shared_lib_path, init_factory_name;

	public void setShared_lib_path(pj_str_t v) { shared_lib_path = v; }
	public void setInit_factory_name(pj_str_t v) { init_factory_name = v; }
}
