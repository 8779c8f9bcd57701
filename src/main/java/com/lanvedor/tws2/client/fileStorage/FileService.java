package com.lanvedor.tws2.client.fileStorage;

import reactor.core.publisher.Mono;

/**
 * Implementations report failure by completing empty rather than with an error, so callers must
 * handle a missing path.
 */
public interface FileService {

    /**
     * Descarga un archivo desde la URL de Meta, lo sube a storage y retorna la ruta del archivo.
     * @param urlFileMeta URL de donde descargar el archivo
     * @return Mono con la ruta del archivo en storage, o vacío si falla
     */
    Mono<String> getUrlFileStorage(String urlFileMeta);
}
