// Stand-in back end (not the real product): api.service.example, the SOAP API (/0_5/*.asmx) and the
// REST calls the app makes to the same host.
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class ApiService implements StandInServer.Service {

    private final State state;
    private final Map<String, Soap.Action> actions = new HashMap<>();

    ApiService(State state) {
        this.state = state;
        StudioSoap.register(state, actions);
        ScheduleSoap.register(state, actions);
        AppointmentSoap.register(state, actions);
        AccountSoap.register(state, actions);
        SigninSoap.register(state, actions);
    }

    @Override
    public Reply handle(Call call) {
        if (call.method.equals("POST") && call.path.startsWith("/0_5/")) {
            return Soap.answer(call, actions);
        }
        if (call.is("GET", "/users")) {
            // does a member with this e-mail exist?
            return state.find("users", "username", call.query.get("email")) != null
                    ? Reply.empty(200) : Reply.empty(404);
        }
        return new SigninApi(state).handle(call);
    }
}
