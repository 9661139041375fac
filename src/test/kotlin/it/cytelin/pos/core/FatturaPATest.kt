/*
 * Checks FatturaPA on one two-line invoice to a private buyer. validate must return no messages.
 * xml must write a person buyer as Nome and Cognome and the seller as Denominazione. fileName must
 * build the file name from the seller's VAT number and the progressive. Other tests cover the
 * flat-rate regime, the Italian messages validate returns for a bad credit note, and splitting a
 * city line into postcode, town and province.
 */
package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FatturaPATest {
    private val seller = FpSeller(FpParty(name = "Bar Roma srl", vatNumber = "12345678903", street = "Via Po", civic = "1",
        cap = "10100", town = "Torino", province = "TO"))
    private val person = FpBuyer(FpParty(firstName = "Mario", lastName = "Rossi", fiscalCode = "", vatNumber = "12345678903",
        street = "Via Roma 2", cap = "00100", town = "Roma", province = "RM"), sdiCode = "0000000")
    private val doc = FpDoc(number = "7", date = "2026-12-18", seller = seller, buyer = person, progressive = FatturaPA.progressive(46),
        lines = listOf(FpLine("Pranzo", 1.0, 2200, 10.0), FpLine("Vino", 1.0, 1220, 22.0)), payments = listOf(FpPayment("MP01", 3420)))

    @Test
    fun invoiceXmlForAPersonBuyer() {
        assertEquals(emptyList<String>(), FatturaPA.validate(doc))
        val xml = FatturaPA.xml(doc)
        assertTrue(xml.contains("<Nome>Mario</Nome>") && xml.contains("<Cognome>Rossi</Cognome>"))
        assertTrue(xml.contains("<Denominazione>Bar Roma srl</Denominazione>"))
        // Line prices are VAT-inclusive: 2200 at 10% gives 20.00 taxable and 2.00 tax.
        assertTrue(xml.contains("<ImponibileImporto>20.00</ImponibileImporto>") && xml.contains("<Imposta>2.00</Imposta>"))
        assertEquals("IT12345678903_0001A.xml", FatturaPA.fileName(doc))
    }

    @Test
    fun forfettarioForcesNatureAndStampAboveThreshold() {
        // Under FORFETTARIO a line entered at 22% is summarised at rate 0 with nature N2.2,
        // whatever rate it carries.
        val t = FatturaPA.totals(listOf(FpLine("Consulenza", 1.0, 7748, 22.0)), FatturaPA.FORFETTARIO)
        assertEquals(listOf(0.0 to "N2.2"), t.summary.map { it.rate to it.nature })
        assertTrue(t.stamp)
        // 7748 cents turns the stamp on and 7747 does not, so the threshold lies between the two.
        assertFalse(FatturaPA.totals(listOf(FpLine("Consulenza", 1.0, 7747, 22.0)), FatturaPA.FORFETTARIO).stamp)
    }

    @Test
    fun validationRefusesWhatTheSdiWould() {
        assertFalse(FatturaPA.isValidVat("12345678901"))
        // A TD04 credit note with no reference, a negative line with bare N2 nature, a 3-character
        // SDI code and a PEC without a domain. validate must list buyer problems first, then the
        // missing reference, then the nature.
        val bad = doc.copy(type = "TD04", lines = listOf(FpLine("Reso", 1.0, -500, 0.0, "N2")),
            buyer = person.copy(sdiCode = "ABC", pec = "posta"))
        assertEquals(listOf(
            "CLIENTE – il codice destinatario SDI ha 7 caratteri", "CLIENTE – PEC non valida",
            "Manca la fattura di riferimento della nota di credito",
            "La natura N2 in fattura va indicata con il sottocodice (es. N2.1, N2.2): correggere in Archivi › IVA",
        ), FatturaPA.validate(bad))
        // A zero total yields exactly one message, so a zero-amount line raises nothing else on
        // its own.
        assertEquals("Il totale della fattura deve essere positivo", FatturaPA.validate(doc.copy(lines = listOf(FpLine("x", 1.0, 0, 10.0)))).single())
    }

    @Test
    fun cityLineSplitsOnlyAProvinceSetApart() {
        // A province set apart by parentheses or as a trailing two-letter word after a comma is
        // split off in the same way.
        assertEquals(listOf("00100", "Roma", "RM"), splitCityLine("00100 Roma (RM)"))
        assertEquals(listOf("00100", "Roma", "RM"), splitCityLine("00100, Roma RM"))
        // no province: the town is not cut, the line stays whole
        assertEquals(listOf("", "00100 Roma", ""), splitCityLine("00100 Roma"))
    }
}
