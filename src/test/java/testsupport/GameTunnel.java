package testsupport;

import android.app.Activity;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.RalnevanTunnelClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The game's script side of the tunnel (MBJSAPITunnel.forTunnelClient): sends a call, waits for its reply. */
public class GameTunnel implements RalnevanTunnelClient {
	private final List<JSONObject> replies = new ArrayList<JSONObject>();
	private final Activity activity;
	private int next;

	public GameTunnel(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void receiveMessage(String message) {
		try {
			replies.add(new JSONObject(message));
		} catch (Exception e) {
			throw new AssertionError(message, e);
		}
	}

	@Override
	public void onConsoleMessage(String message, boolean error) {
	}

	@Override
	public boolean needsUnwrappingHelp() {
		return false;
	}

	/** Sends iface_method with the arguments (JSON text, without the callback id); returns the reply's values. */
	public JSONArray call(String iface, String method, String arguments) throws Exception {
		String callback = "cb" + (++next);
		String values = "[" + arguments + (arguments.isEmpty() ? "" : ",") + JSONObject.quote(callback) + "]";
		send(iface, method, values);
		return await(callback);
	}

	public JSONArray await(String callback) throws Exception {
		SignIn.waitFor(() -> reply(callback) != null);
		return reply(callback);
	}

	public void send(String iface, String method, String values) {
		MBJSAPITunnel.forTunnelClient(this, activity, "[{\"interface\":\"" + iface + "\",\"method\":\"" + method
				+ "\",\"parameterValues\":" + JSONObject.quote(values) + "}]");
	}

	private JSONArray reply(String callback) throws Exception {
		for (JSONObject reply : replies) {
			if (callback.equals(reply.getString("callback"))) {
				return reply.getJSONArray("parameterValues");
			}
		}
		return null;
	}
}
