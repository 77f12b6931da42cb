package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.tools.rest.DtoAndMsg;

import java.util.ArrayList;
import java.util.List;

/** REST-Client des Setup-Services: GET {uri}/api/schulen und GET {uri}/api/pluginuri */
public class RestSetupService extends BaseRestClient implements SetupService {

    public RestSetupService(String uri, String user, String password) {
        super(uri, user, password);
    }

    @Override
    public List<ServiceSchuleDto> getSchulen() {
        List<ServiceSchuleDto> l = DtoAndMsg.get(get("/api/schulen", dto(List.class, ServiceSchuleDto.class)));
        return l != null ? l : new ArrayList<>();
    }

    @Override
    public String getPluginUri() {
        return DtoAndMsg.get(get("/api/pluginuri", dto(String.class)));
    }
}
