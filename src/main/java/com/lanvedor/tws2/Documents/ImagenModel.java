package com.lanvedor.tws2.Documents;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Image URL stored for a template id; saving the same idImagen again replaces the URL.
 */
@Document(collection = "imagen_model")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImagenModel {
    @Id
    private String idImagen;
    private String urlImagen;
}
