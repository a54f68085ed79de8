/*
 * Wraps a JSON reply text with the keys ret, message, meta and data. Both constructors parse the
 * text and store each key in its own field. No exception escapes a constructor: each failure is
 * logged through C.log and the field defaults stay, with message holding the exception text. The
 * byte-array form first decodes the bytes as UTF-8 and then runs the same steps.
 */
package ncom.analytics.model;

import java.io.UnsupportedEncodingException;

import ncom.analytics.util.C;

import org.json.JSONException;
import org.json.JSONObject;

public class Model
{
    protected String raw = null;
    protected boolean ret = false;
    protected Object meta = null;
    protected String message = "";
    protected Object data = null;

    public Model(String raw)
    {
        try {
            this.raw = raw;

            JSONObject jObj = null;
            try {
                jObj = new JSONObject(this.raw);
            }
            catch (JSONException e) {
                // On a parse error message keeps the exception text, and ret stays false.
                this.message = e.getMessage();
                C.log(e.getMessage(), "ERROR2");
                e.printStackTrace();
            }

            if (jObj == null) {
                C.log("Object is null!", "WARNING");
            }
            else {
                // getBoolean and getString throw when ret or message is missing or of the wrong
                // type. The outer catch then stores that error, so meta, data, ret and message are
                // not read from the reply.
                boolean ret = jObj.getBoolean("ret");
                String message = jObj.getString("message");

                try {
                    // meta and data are optional: a missing key is only logged, and the field
                    // stays null.
                    this.meta = jObj.get("meta");
                }
                catch (JSONException e) {
                    C.log(e.getMessage(), "ERROR3");
                    e.printStackTrace();
                }

                try {
                    this.data = jObj.get("data");
                }
                catch (JSONException e) {
                    C.log(e.getMessage(), "ERROR3");
                    e.printStackTrace();
                }

                // ret and message are assigned only once both required keys have been read.
                this.ret = ret;
                this.message = message;
            }
        }
        catch (Exception e) {
            this.message = e.getMessage();
            C.log(this.message, "ERROR4");
            e.printStackTrace();
        }
    }

	public Model(byte[] raw) 
	{
		try {
		    try {
                // Turns the bytes into text before the JSON parse; the steps after this match the
                // String constructor.
                this.raw = new String(raw, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                C.log(e.getMessage(), "ERROR1");
                e.printStackTrace();
            }

			JSONObject jObj = null;
			try {
				jObj = new JSONObject(this.raw);
			}
			catch (JSONException e) {
                this.message = e.getMessage();
                C.log(e.getMessage(), "ERROR2");
				e.printStackTrace();
			}
			
			if (jObj == null) {
                C.log("Object is null!", "WARNING");
            }
			else {
				boolean ret = jObj.getBoolean("ret");
				String message = jObj.getString("message");
				
				try {
                    this.meta = jObj.get("meta");
                }
				catch (JSONException e) {
                    C.log(e.getMessage(), "ERROR3");
					e.printStackTrace();
				}
				
				try {
                    this.data = jObj.get("data");
                }
				catch (JSONException e) {
                    C.log(e.getMessage(), "ERROR3");
					e.printStackTrace();
				}
				
				this.ret = ret;
				this.message = message;
			}
		}
		catch (Exception e) {
			this.message = e.getMessage();
            C.log(this.message, "ERROR4");
			e.printStackTrace();
		}
	}
    
    /**
     * False whenever parsing failed or the reply carried ret false.
     */
    public boolean isReady() {
        return this.ret;
    }   

    public Object getMeta() {
        return this.meta;
    }

    public String getMessage() {
        return this.message;
    }

    public Object getData() {
        return this.data;
    }
    
    public String getRaw() {
        return this.raw;
    }
}
