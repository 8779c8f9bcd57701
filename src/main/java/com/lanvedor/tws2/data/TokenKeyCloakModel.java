/*
 * Token pair that Jackson reads from the snake_case keys access_token and refresh_token into
 * camelCase fields.
 */
package com.lanvedor.tws2.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class TokenKeyCloakModel {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
}
