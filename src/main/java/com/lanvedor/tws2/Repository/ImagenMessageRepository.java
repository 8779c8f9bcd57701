/*
 * Reactive Mongo access to imagen_model; findByIdImagen queries the document id, so it matches
 * findById.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.ImagenModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface ImagenMessageRepository extends ReactiveMongoRepository<ImagenModel, String> {

    Mono<ImagenModel> findByIdImagen(String idImagen);
}
