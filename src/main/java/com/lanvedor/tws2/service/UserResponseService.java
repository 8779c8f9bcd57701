/*
 * Declares a reactive contract for saving a ResponseModel, whose result arrives as a Mono.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.Documents.ResponseModel;

import reactor.core.publisher.Mono;

public interface UserResponseService {

    Mono<ResponseModel> saveUserResponse(ResponseModel responseModel);
}
