package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;

import java.util.List;

/** Setup-Service: die Schulen und die Adressen der Services */
public interface SetupService {

    /** @return alle Schulen mit der Adresse ihres Daten-Services, nie null */
    List<ServiceSchuleDto> getSchulen();

    /** @return Basis-URI des Plugin-Services oder null, wenn keiner bekannt ist */
    String getPluginUri();
}
