package com.elbevo.coach.qr

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Extracção tolerante do **código** de um QR de convite.
 *
 * Aceita:
 *  - URL com parâmetro `?c=<cod>` ou `&code=<cod>`;
 *  - URL de convite (`.../invites/<cod>`);
 *  - último segmento de um path/URL;
 *  - código cru, também copiado com espaços/hífens.
 *
 * Rejeita textos sem código reconhecível.
 */
object InviteCodeHelper {

    /** Um código de convite: 4 a 16 caracteres alfanuméricos maiúsculos. */
    private val CODE_REGEX = Regex("^[A-Z0-9]{4,16}$")

    /**
     * Forma canónica de comparação: remove espaços/hífens e põe maiúsculas.
     * Não valida — a validação acontece em [extractCode] / [isValid].
     */
    fun normalize(input: String): String =
        input.trim().uppercase().replace(Regex("[\\s-]"), "")

    /**
     * Extrai o código de convite de [raw]. Devolve `null` se não reconhecer
     * um código de convite válido (caso o scanner leia outro tipo de QR).
     *
     * Ordem (mais específico → mais genérico):
     *  1. `?c=`/`?code=`.
     *  2. `.../invites/<code>`.
     *  3. Último segmento do path.
     *  4. Código cru.
     *  5. Primeiro token alfanumérico.
     */
    fun extractCode(raw: String): String? {
        val text = raw.trim()
        // Blank or whitespace-only input returns null before any pattern is tried.
        if (text.isBlank()) return null

        // 1. Parâmetro `code`/`c`: ?c=abc123&code=abc123
        val paramRegex = Regex("""[?&](?:c|code)=([A-Za-z0-9_-]+)""")
        // If a candidate fails validation, nothing is returned and the next step is tried.
        paramRegex.find(text)?.groupValues?.get(1)?.let { candidate ->
            val c = normalize(candidate)
            // For example, "?c=ab-12cd" normalizes to "AB12CD". Underscores are captured but
            // survive normalize, so such candidates fail here.
            if (isValid(c)) return c
        }

        // 2. URL `.../invites/<code>`
        val inviteRegex = Regex("""invites/([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)
        inviteRegex.find(text)?.groupValues?.get(1)?.let { candidate ->
            val c = normalize(candidate)
            if (isValid(c)) return c
        }

        // 3. Último segmento do path.
        if (text.contains("/") || text.contains("://")) {
            val last = text.substringAfterLast('/')
                .substringBefore('?')
                .substringBefore('#')
            val c = normalize(last)
            if (isValid(c)) return c
        }

        // 4. Só o código cru.
        normalize(text).takeIf { isValid(it) }?.let { return it }

        // 5. Última varredura pelo primeiro token alfanumérico.
        Regex("""\b([A-Z0-9]{4,16})\b""").find(text)?.groupValues?.get(1)?.let { candidate ->
            val c = normalize(candidate)
            // Any 4–16 character uppercase alphanumeric word qualifies, and only the first match is checked.
            if (isValid(c)) return c
        }

        return null
    }

    /**
     * Expects normalized input: "ab12" fails here, while normalize("ab12") gives "AB12", which
     * passes.
     */
    fun isValid(code: String): Boolean =
        code.isNotBlank() && CODE_REGEX.matches(code)
}
