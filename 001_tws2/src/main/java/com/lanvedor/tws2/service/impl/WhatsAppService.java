package com.lanvedor.tws2.service.impl;

/**
 * Declares no members. The webhook flow sends through ApiWhatsAppService.
 */
public class WhatsAppService {
}
