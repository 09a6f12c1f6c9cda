/*
 * Builds a job with route points, tags, an account extra and four payment instructions, then sends
 * it through toJSON, text and fromJSON. It checks that the job reads back unchanged and that the
 * instructions keep their order, types and data. The client info travels as a JSON object inside
 * the tags and is read back with Jackson.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.extra.ClientAccountExtra;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.payment.instruction.BilledPayData;
import com.cyridor.common.data.payment.instruction.ETicketPayData;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.instruction.VoucherPayData;
import com.cyridor.datatypes.PaymentHelper;

import org.codehaus.jackson.node.TextNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ClientJobTest {

    /** A job built as BookingFlowFragmentNew.book() builds it survives toJSON -> text -> fromJSON. */
    @Test
    public void bookedJobReadsBackWithRouteTagsAndInstructionsInOrder() throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mCompanyId = 7;
        job.mAccount.mSource = 18;
        job.mRoute.mFromText = "Main Street 1, Old Town";
        job.mRoute.mToText = "Central Station";
        job.mRoute.mFrom = new Coords(18.0686, 59.3293);
        job.mRoute.mTo = new Coords(18.0586, 59.3303);
        // Points are integers: latitude then longitude times 10^6, e.g. 59.3293 gives 59329300,
        // matching mFrom and mTo.
        job.mRoute.mRoutePoints.addAll(Arrays.asList(59329300, 18068600, 59330300, 18058600));

        VoucherPayData voucher = new VoucherPayData();
        voucher.voucher_id = 41;
        ETicketPayData eticket = new ETicketPayData();
        eticket.code = "ET-9";
        BilledPayData bill = new BilledPayData();
        bill.account_id = 3;
        PaymentInstruction card = new PaymentInstruction();
        card.type = 20;
        // This card instruction's data is a text node holding JSON, not an object, so it reads
        // back as text.
        card.data = new TextNode("{\"card_id\":5}");

        JobClientInfo ci = new JobClientInfo();
        ci.client_id = 12;
        ci.name = "Ann Lee";
        ci.pay_info = new ClientPaymentInfo();
        // Each call wraps typed data with its instruction type; the order of adding is the order
        // asserted below.
        ci.pay_info.instructions.add(PaymentHelper.makeInstruction(30, voucher, JSONMapper.getMapper()));
        ci.pay_info.instructions.add(PaymentHelper.makeInstruction(31, eticket, JSONMapper.getMapper()));
        ci.pay_info.instructions.add(PaymentHelper.makeInstruction(10, bill, JSONMapper.getMapper()));
        ci.pay_info.instructions.add(card);

        JSONObject tags = new JSONObject();
        tags.put("passengers", 2);
        tags.put("clients", new JSONArray().put(JSONMapper.toJSON(ci)));
        job.getExtra().setJsonTags(tags);
        ClientAccountExtra accextra = new ClientAccountExtra();
        accextra.cost_code = "CC1";
        // book() adds acc_extra after setJsonTags, through getJsonTags()
        job.getExtra().getJsonTags().put("acc_extra", new JSONObject(CommonJSONMapper.get().writeValueAsString(accextra)));
        job.getExtra().mInfo = "Ring bell";
        job.getExtra().mPayWhen = 10;

        String sent = job.toJSON().toString();
        ClientJob back = ClientJob.fromJSON(new JSONObject(sent));

        // Equal text after a second toJSON shows that nothing was lost and the key order is
        // stable.
        assertEquals(sent, back.toJSON().toString());
        assertEquals("Main Street 1, Old Town", back.mRoute.mFromText);
        assertEquals("Central Station", back.mRoute.mToText);
        assertEquals(Arrays.asList(59329300, 18068600, 59330300, 18058600), back.mRoute.mRoutePoints);
        assertEquals(2, back.getExtra().getJsonTags().getInt("passengers"));
        assertEquals("CC1", back.getExtra().getJsonTags().getJSONObject("acc_extra").getString("cost_code"));
        assertEquals("Ring bell", back.getExtra().mInfo);

        JSONObject client = back.getExtra().getJsonTags().getJSONArray("clients").getJSONObject(0);
        // Reads the client entry back into JobClientInfo with the common Jackson mapper.
        JobClientInfo readCi = CommonJSONMapper.get().readValue(client.toString(), JobClientInfo.class);
        assertEquals(4, readCi.pay_info.instructions.size());
        // Types in the order they were added: voucher, e-ticket, bill, card.
        int[] types = {30, 31, 10, 20};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], readCi.pay_info.instructions.get(i).type);
        }
        assertEquals(41, readCi.pay_info.instructions.get(0).data.get("voucher_id").getLongValue());
        assertEquals("ET-9", readCi.pay_info.instructions.get(1).data.get("code").getTextValue());
        assertEquals(3, readCi.pay_info.instructions.get(2).data.get("account_id").getIntValue());
        // The card data comes back as the same JSON text, unparsed.
        assertEquals("{\"card_id\":5}", readCi.pay_info.instructions.get(3).data.getTextValue());
    }
}
