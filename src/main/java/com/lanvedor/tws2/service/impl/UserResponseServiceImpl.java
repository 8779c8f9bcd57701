/*
 * Persists a user response by handing the ResponseModel straight to the reactive repository; the
 * returned Mono emits the saved document, and nothing is written until it is subscribed.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.ResponseModel;
import com.lanvedor.tws2.Repository.ResponseModelRepository;
import com.lanvedor.tws2.service.UserResponseService;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class UserResponseServiceImpl implements UserResponseService {

    private final ResponseModelRepository responseModelRepository;

    @Override
    public Mono<ResponseModel> saveUserResponse(ResponseModel responseModel) {
        return responseModelRepository.save(responseModel);
    }
}
