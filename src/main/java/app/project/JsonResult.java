/*
 * A Result that stores a single value under the "result" key in values.
 */
package app.project;

public class JsonResult extends Result {
	
	public void setResult(Object res) {
		values.put("result", res);
	}

}
