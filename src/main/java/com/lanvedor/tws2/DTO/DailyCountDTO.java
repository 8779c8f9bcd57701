package com.lanvedor.tws2.DTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Count of one day, keyed by its yyyy-MM-dd date; an int total widens to the long field.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DailyCountDTO {
    private String date;
    private long total;
}
