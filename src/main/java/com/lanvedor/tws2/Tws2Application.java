/*
 * Starts the Spring Boot application, which scans this package and its subpackages for services,
 * controllers and repositories.
 */
package com.lanvedor.tws2;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Tws2Application {

    public static void main(String[] args) {
        SpringApplication.run(Tws2Application.class, args);
    }
}
