/*
 * Holds string settings that Spring Boot binds from properties prefixed campanas.api, with getters
 * and setters generated so other beans can read or override them.
 */
package com.lanvedor.tws2.client.campanas.models;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

//configuracion enpoint api general
@Component
@ConfigurationProperties(prefix = "campanas.api")
@Getter
@Setter
@ToString
public class CampanasApiConfiguration {
	
	private String base;
	private String notificacion;
	private String apiKey;
	private String headerApikey;
}
