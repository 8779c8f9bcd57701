/*
 * Reactive Mongo access to stored user_response documents, with only the inherited CRUD methods.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.ResponseModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

public interface ResponseModelRepository extends ReactiveMongoRepository<ResponseModel, String> {
}
