/*
 * One template component: its type, such as header or body, and its ordered parameter maps,
 * serialized as given.
 */
package com.lanvedor.tws2.data.campaigns.whatsapp;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComponentWhatsapp {
    private String type;
    private List<Map<String, Object>> parameters;
}
