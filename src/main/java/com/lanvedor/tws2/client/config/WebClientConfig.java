/*
 * Registers the WebClient beans: three plain clients with default settings, and one builder marked
 * @LoadBalanced. Clients built from that builder resolve service names through Spring Cloud's load
 * balancer rather than plain DNS.
 */
package com.lanvedor.tws2.client.config;

import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {
    @Bean
    public WebClient whatsappWebClient() {
        return WebClient.builder().build();
    }

    @Bean
    public WebClient botpressWebClient() {
        return WebClient.builder().build();
    }

    @Bean
    public WebClient lhiaWebClient() {
        return WebClient.builder().build();
    }

    @Bean
    @LoadBalanced
    public WebClient.Builder loadBalancedWebClientBuilder() {
        return WebClient.builder();
    }
}
