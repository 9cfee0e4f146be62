/*
 * Holds five string settings: id, path, webpage URL, title and description. OGlobalConfig uses it
 * for shared_config_B and shared_config_C.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OMiniProgramConfig implements Serializable {
    private static final long serialVersionUID = 4936145826078502262L;
    public String mini_program_id;
    public String mini_program_path;
    public String mini_program_webpage_url;
    public String mini_program_title;
    public String mini_program_description;
}
