// Stand-in for Capacitor: a JSON array carried to the web app.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
