/*
 * Pays a parking ticket that arrives in the launching intent, using either a card stored for the
 * user or card data typed in or read with the camera scanner. onCreate binds the views, creates
 * one request id, fills the brand spinner from the ticket's accepted brands and shows the
 * saved-card panel when both a stored token and a stored number exist. pagar validates the input;
 * typed cards go straight to sendPayment, while the saved-card path only asks for confirmation
 * through ConfirmPaymentListener. sendPayment refuses once the configured time since the ticket
 * was last shown has passed, and otherwise starts a PaymentTask. Task results return through the
 * two ConnectionListener callbacks, which log analytics, report each request through
 * UpdateRequestTask, and either open the receipt or query the ticket again after an unclear
 * failure. The progress dialog, the ticket object and the ticketPaid flag are shared across these
 * steps.
 */
package br.com.ralratro.mobitsplaza;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AlertDialog;

import app.shared.common.core.ActivityProvider;
import app.shared.common.core.BaseActivity;
import app.shared.common.core.CancelDeleteCardListener;
import app.shared.common.core.CancelPaymentListener;
import app.shared.common.core.ConfirmDeleteCardListener;
import app.shared.common.core.ConfirmPaymentListener;
import app.shared.common.core.PaymentExpiredListener;
import app.shared.common.core.R;
import app.shared.common.core.model.NeposReceipt;
import app.shared.common.core.model.NeposTicket;
import app.shared.common.core.model.Session;
import app.shared.common.core.task.ConnectionListener;
import app.shared.common.core.task.ConnectionTask;
import app.shared.common.core.task.PaymentTask;
import app.shared.common.core.task.SessionRefreshTask;
import app.shared.common.core.task.TicketQueryTask;
import app.shared.common.core.task.UpdateRequestTask;
import app.shared.common.core.util.AppUtil;
import app.shared.common.core.util.CardUtil;
import app.shared.common.core.util.DocumentValidator;
import app.shared.common.core.util.ScreenUtil;

import com.google.android.material.snackbar.Snackbar;

import io.card.payment.CreditCard;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementing ValidadeListener lets the expiry picker opened from expiryField hand its chosen
 * value back through onValidadeChanged.
 */
@SuppressWarnings({"unused", "deprecation", "WeakerAccess"})
public class PagarTicketNEPOSActivity extends BaseActivity implements ConnectionListener, ValidadeCartaoDialogFragment.ValidadeListener
{
	// Holds this activity so anonymous listeners and CardUtil.saveCard can reach it without
	// qualifying this.
	private Activity hostActivity = null;

	private Session session;	
	
	private SessionRefreshTask sessionRefreshTask;
	private PaymentTask paymentTask;
	private TicketQueryTask ticketQueryTask;
	
	// Set only after a payment fails with a code other than -401 or -422, so the next ticket query
	// result is read as a check on whether that payment went through.
	private boolean ticketPaid;
	// Read from this activity's manifest meta-data; decides whether the terms link is shown and
	// whether checking the save-card box opens the terms.
	private boolean termsAvailable;
	
	// Ticket amount in cents, derived in showTicketData and sent with the payment; zero when the
	// amount is zero or cannot be parsed.
	private int amountCents;
	
	// Generated once per activity instance and attached to every PaymentTask started from this
	// screen.
	private String requestId;
	// Built up by pagar and hasInvalidDocument as newline-separated messages that are shown in
	// errorsText.
	private String errorMessage;
	// Analytics value telling whether a stored card was used, switched from the "no" string to the
	// "yes" string in onCreate when a saved card is found.
	private String savedCardStatus;
	private String savedCardNumber;
	
	private NeposTicket ticket;
	
	// elapsedRealtime of the last showTicketData call; sendPayment measures its timeout from this
	// moment.
	private long lastRequestTime;
	
	// Shared by payment and ticket-query requests; the connection callbacks dismiss it, so it must
	// be shown before either task starts.
	private ProgressDialog progressDialog;
	
	private EditText expiryField;
	private EditText cardNumberField, securityCodeField, maskedCardField, documentField;
	private CheckBox saveCardCheck;
	private Spinner brandSpinner;
	private Button scannerButton;
	private LinearLayout formLayout, savedCardLayout, noCardLayout, errorsLayout;
	private TextView entryText, errorsText, ticketNumberView, feeText, termsLinkView;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pagar_ticket_estacionamento_nepos);
		
		savedCardStatus = getString(R.string.ga_sucesso_nao);
		hostActivity = this;

		try
		{
			// If the activity has no meta-data, bundle is null and getBoolean throws; the catch
			// then leaves termsAvailable false.
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			termsAvailable = bundle.getBoolean("TERMO_DISPONIVEL");
		}
		catch (Exception e)
		{
			termsAvailable = false;
			e.printStackTrace();
		}
		
		session = new Session(this);
		
		// Gera o identificador da requisição apenas se ainda não existir
		if (requestId == null || requestId.equalsIgnoreCase(""))
		{
			// 130 random bits printed in base 32 give an id of at most 26 characters.
			SecureRandom random = new SecureRandom();
			requestId = new BigInteger(130, random).toString(32);
		}
		
		Intent intent;
		
		savedCardNumber = "";

		if (getIntent() != null)
		{
			intent = getIntent();

			Bundle bundle = intent.getExtras();

			// Every step below dereferences ticket, so the intent must carry a parcelable under
			// "ticketNEPOS".
			ticket = bundle.getParcelable("ticketNEPOS");

			formLayout = findViewById(R.id.pagamento_formulario);
			errorsLayout = findViewById(R.id.pagamento_layout_erros);
			savedCardLayout = findViewById(R.id.pagamento_layout_cartao_salvo);
			noCardLayout = findViewById(R.id.pagamento_layout_sem_cartao);
			
			errorsText = findViewById(R.id.pagamento_texto_erros);
			termsLinkView = findViewById(R.id.pagamento_link_termo);
			
			cardNumberField = findViewById(R.id.pagamento_numero_cartao);
			cardNumberField.addTextChangedListener(new TextWatcher()
			{
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Each edit re-runs brand detection, which also caps the field length and may
					// move focus to the security code.
					updateCardBrand(s.toString());
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void afterTextChanged(Editable s)
				{
				}
			});

			expiryField = findViewById(R.id.pagamento_validade_cartao);
			securityCodeField = findViewById(R.id.pagamento_codigo_cartao);
			securityCodeField.addTextChangedListener(new TextWatcher()
			{
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Position 0 of the spinner means no brand chosen, so focus only moves on to
					// the document once a real brand is selected and the code length fits it.
					if (brandSpinner.getSelectedItemPosition() > 0)
					{
						String brand = brandSpinner.getSelectedItem().toString();								

						if (CardUtil.isSecurityCodeComplete(securityCodeField, brand))
						{
							documentField.requestFocus();
						}
					}
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void afterTextChanged(Editable s)
				{
				}
			});

			documentField = findViewById(R.id.pagamento_documento_cartao);
			
			maskedCardField = findViewById(R.id.pagamento_numero_cartao_mascarado);

			saveCardCheck = findViewById(R.id.pagamento_guardar_cartao_check);
			saveCardCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton button, boolean checked)
				{
					// Checking the box without accepted terms opens the terms page for a result,
					// handled under request code 107; when no terms are available the box simply
					// stays checked.
					if (checked && !hasAcceptedTerms(PagarTicketNEPOSActivity.this))
					{
						if (termsAvailable)
						{
							openTermsOfUse();
						}
					}
				}
			});
			brandSpinner = findViewById(R.id.pagamento_bandeira_cartao);
			ticketNumberView = findViewById(R.id.pagamento_numero_ticket);
			entryText = findViewById(R.id.pagamento_entrada_ticket);
			feeText = findViewById(R.id.pagamento_tarifa_ticket);
			
			// Seleciona ou exibe o botão do scanner de cartão
			int buttonId = getResources().getIdentifier("botao_scanner_cartao", "id", getPackageName());
			
			// getIdentifier returns 0 when the layout defines no such id, so layouts without a
			// scanner button skip this block.
			if (buttonId > 0)
			{
				scannerButton = findViewById(buttonId);
				
				if (scannerButton != null)
				{
					// Habilita ou não o botão caso seja possível usar a câmera
					if (io.card.payment.CardIOActivity.canReadCardWithCamera())
					{
						scannerButton.setVisibility(View.VISIBLE);
						
						scannerButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								requestCameraPermission();
							}
						});
					}
					else  // esconde o botão e expande o campo do número do cartão
					{
						scannerButton.setVisibility(View.GONE);
						
						// With the scanner button gone, the card number field takes the full row
						// width.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cardNumberField.getLayoutParams();
						
						layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
						
						cardNumberField.setLayoutParams(layoutParams);
					}
				}
			}

			// showTicketData writes into the views bound above and also starts the payment timeout
			// window.
			showTicketData();
			
			expiryField.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// The current field text is passed so the picker can open on it; the choice
					// returns through onValidadeChanged.
					ValidadeCartaoDialogFragment dialogFragment = new ValidadeCartaoDialogFragment();
					Bundle arguments = new Bundle();
					
					arguments.putString("validade", expiryField.getText().toString());
					
					dialogFragment.setArguments(arguments);

					dialogFragment.show(getSupportFragmentManager(), "ValidadeCartaoDialogFragment");
				}
			});
			
			// Obtém os nomes das bandeiras de cartões
			String brands[] = CardUtil.getBrandNames(this, ticket.cardBrands);

			// Popula o adaptador do spinner com as bandeiras carregadas
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, brands);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			brandSpinner.setAdapter(dataAdapter);

			// Atualiza os dados de cartão e exibição conforme o cartão recuperado
			refreshSavedCardInfo();

			// The saved-card panel appears only when both the stored token and the stored number
			// are non-empty; the save checkbox is hidden because there is nothing new to store.
			if (!ticket.cardToken.equalsIgnoreCase("") && !savedCardNumber.equalsIgnoreCase(""))
			{
				savedCardLayout.setVisibility(View.VISIBLE);
				noCardLayout.setVisibility(View.GONE);

				saveCardCheck.setVisibility(View.GONE);
				
				savedCardStatus = getString(R.string.ga_sucesso_sim);
				
				maskedCardField.setText(savedCardNumber);
			}
		}
	}
	
	protected void onResume()
	{
		super.onResume();
		
		AppUtil.logScreenView(this, getString(R.string.ga_pagar_estacionamento));
	}
	
	// Cancels each task this screen may have started and drops the references before the activity
	// goes away.
	protected void onDestroy()
	{
		if (paymentTask != null)
		{
			paymentTask.cancel();
			paymentTask = null;
		}
		
		if (ticketQueryTask != null)
		{
			ticketQueryTask.cancel();
			ticketQueryTask = null;
		}
		
		if (sessionRefreshTask != null)
		{
			sessionRefreshTask.cancel();
			sessionRefreshTask = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onValidadeChanged(ValidadeCartaoDialogFragment dialog)
	{
		expiryField.setText(dialog.getValidadeString());
	}
	
	// Chooses between the stored card, which needs only a valid optional document and a
	// confirmation, and the typed card, which must pass every check below before sendPayment is
	// called.
	public void pagar(View v) 
	{
		Bundle params = new Bundle();

		params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
		params.putString("cartao_credito_gravado", formatAnalyticsValue(savedCardStatus));
		
		params.putString("ticket", formatAnalyticsValue(ticket.number));
		
		getAnalytics().logEvent("pagar_estacionamento_iniciado", params);
		
		// Re-reads storage so the choice below reflects the card stored now, not the one read in
		// onCreate.
		refreshSavedCardInfo();
		
		// Utiliza o cartão gravado se disponível
		if (!ticket.cardToken.equalsIgnoreCase("") && !savedCardNumber.equalsIgnoreCase(""))
		{
			// Cleared first because hasInvalidDocument appends to whatever errorMessage already
			// holds.
			errorMessage = "";

			// Valida o documento se houver algo informado
			if (hasInvalidDocument())
			{
				errorsLayout.setVisibility(View.VISIBLE);
				errorsText.setText(errorMessage);
				
				Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), R.string.campos_cartao_vazios, Snackbar.LENGTH_SHORT).show();
			}
			else
			{
				// This path only shows a confirmation; the payment itself is left to
				// ConfirmPaymentListener.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.pagar);
				builder.setMessage(R.string.mensagem_confirmar_pagar);

				builder.setPositiveButton(R.string.sim, new ConfirmPaymentListener(this));
				builder.setNegativeButton(R.string.nao, new CancelPaymentListener(this));
				
				// Exibir o alerta
				builder.show();
			}
		}
		else
		{
			// Every failed check below sets errors and appends its message, so the user sees all
			// problems at once rather than only the first.
			boolean errors = false;

			errorMessage = "";
			
			if (cardNumberField.length() == 0)
			{
				errorMessage = (getString(R.string.numero_cartao_vazio));
				
				errors = true;
			}
			else 
			{
				// Fewer than 13 digits is reported with the same message as an empty field.
				if (cardNumberField.length() < 13)
				{
					errorMessage = (getString(R.string.numero_cartao_vazio));
					
					errors = true;
				}
			}
			
			if (expiryField.length() == 0)
			{
				if (!errorMessage.equalsIgnoreCase(""))
				{
					errorMessage += "\n";
				}
				
				errorMessage += getString(R.string.validade_vazio);

				errors = true;
			}
			else
			{
				// Strict MM/yy parsing, so text such as month 13 throws ParseException and is
				// reported as an invalid expiry.
				DateFormat formatter = new SimpleDateFormat("MM/yy");

				formatter.setLenient(false);

				try
				{					
					Date expiry = formatter.parse(expiryField.getText().toString());

					Date today = new Date();

					Calendar nowCal = Calendar.getInstance();

					Calendar expiryCal = Calendar.getInstance();
					expiryCal.setTime(expiry);

					// The parsed date is the first day of the expiry month, so a card expiring
					// this month is before today but matches year and month and passes; one from
					// last month fails through the month test.
					int expiryMonth = expiryCal.get(Calendar.MONTH);
					int expiryYear = expiryCal.get(Calendar.YEAR);

					// Vencido se for de um ano anterior ou de um mês anterior no ano atual
					if (expiry.before(today) && (expiryYear < nowCal.get(Calendar.YEAR) || expiryMonth < nowCal.get(Calendar.MONTH)))
					{
						if (!errorMessage.equalsIgnoreCase(""))
						{
							errorMessage += "\n";
						}

						errorMessage += getString(R.string.validade_invalida_menor_atual);

						errors = true;
					}
				}
				catch (ParseException exception)
				{
					if (!errorMessage.equalsIgnoreCase(""))
					{
						errorMessage += "\n";
					}

					errorMessage += getString(R.string.validade_invalida);

					errors = true;
				}
			}
			
			// Valida o documento se houver algo informado
			if (hasInvalidDocument())
			{
				errors = true;
			}

			if (securityCodeField.length() == 0)
			{
				if (!errorMessage.equalsIgnoreCase(""))
				{
					errorMessage += "\n";
				}

				errorMessage += getString(R.string.cod_seguranca_vazio);

				errors = true;
			}
			else
			{
				// A code shorter than 3 characters is rejected; longer limits per brand are not
				// checked here.
				if (securityCodeField.length() < 3)
				{
					if (!errorMessage.equalsIgnoreCase(""))
					{
						errorMessage += "\n";
					}

					errorMessage += getString(R.string.cod_seguranca_invalido);

					errors = true;
				}
			}

			// Position 0 is the placeholder that updateCardBrand also selects for unknown numbers.
			if (brandSpinner.getSelectedItemPosition() == 0)
			{
				if (!errorMessage.equalsIgnoreCase(""))
				{
					errorMessage += "\n";
				}

				errorMessage += getString(R.string.bandeira_vazia);

				errors = true;
			}

			if (errors)
			{
				errorsLayout.setVisibility(View.VISIBLE);
				errorsText.setText(errorMessage);

				Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), R.string.campos_cartao_vazios, Snackbar.LENGTH_SHORT).show();
			}
			else
			{
				String brand = brandSpinner.getSelectedItem().toString();
				
				// Converts the spinner's display name into the code placed in the card data
				// string.
				brand = CardUtil.getBrandCode(this, brand);

				// If AppUtil.toFullYearExpiry cannot convert the text, the raw MM/yy typed by the user
				// is sent instead.
				String expiry = expiryField.getText().toString();

				try
				{
					expiry = AppUtil.toFullYearExpiry(expiryField.getText().toString());
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				// NÃO PERDER A ORDEM DOS PARÂMETROS
				String cardData = cardNumberField.getText().toString() 
						+ ";" + expiry
						+ ";" + securityCodeField.getText().toString() 
						+ ";" + brand;
				
				// The fields are joined as number;expiry;code;brand and passed through
				// CardUtil.encrypt with the session key; purchase is always true from this path.
				sendPayment(true, CardUtil.encrypt(session.getEncryptionKey(), cardData));
			}
		}
	}
	
	// Only asks for confirmation; removing the card is left to ConfirmDeleteCardListener.
	public void apagarCartao(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.titulo_confirmar_apagar);
		builder.setMessage(R.string.mensagem_confirmar_apagar);
		
		builder.setPositiveButton(R.string.sim, new ConfirmDeleteCardListener(this));
		builder.setNegativeButton(R.string.nao, new CancelDeleteCardListener(this));
		
		builder.show();
	}
	
	public void verTermo(View view)
	{
		// Unlike openTermsOfUse, this opens the terms with VERTERMO set and without asking for a
		// result, so viewing here never records acceptance.
		Intent intent = new Intent(getApplicationContext(), ActivityProvider.instance.resolve(TermoDeUsoActivity.class).getClass());

		intent.putExtra("VERTERMO", true);
		intent.putExtra("URL", "file:///android_asset/estacionamento_termo_uso.html");

		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
		// Request code 5465 matches the one used in startCardScanner.
		case 5465:	// Resultado do scanner de cartões
			if ((intent != null) && intent.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT))
			{
				CreditCard scan = intent.getParcelableExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT);

				cardNumberField.setText(scan.cardNumber);

				// Expiry is filled only when both parts are positive; month 3 is padded to "03"
				// and the year is written as the scanner gives it.
				if (scan.expiryMonth > 0 && scan.expiryYear > 0)
				{
					String month = "";

					if (scan.expiryMonth < 10)
					{
						month += "0";
					}
					month += String.valueOf(scan.expiryMonth);

					expiryField.setText(month + "/" + String.valueOf(scan.expiryYear));
				}

				// Skips past the expiry field because it was filled from the scan.
				if (cardNumberField.getText().length() > 0)
				{
					securityCodeField.requestFocus();
				}
			}
			else if (resultCode != Activity.RESULT_CANCELED && resultCode != io.card.payment.CardIOActivity.RESULT_ENTRY_CANCELED)
			{
				// User cancellation is silent; any other result without scan data is shown as a
				// read error.
				Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), R.string.erro_leitura_cartao_credito, Snackbar.LENGTH_LONG).show();
			}
			break;
		case 107:	// Resultado da página do termo
		{
			if (resultCode == RESULT_OK)
			{
				// Request code 107 matches openTermsOfUse; this key, suffixed with the user key,
				// is the one hasAcceptedTerms reads, so acceptance is stored per user.
				SharedPreferences preferences = getSharedPreferences("TERMODEUSO", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putBoolean("ACEITETERMOV1" + session.getUserKey(), true);

				editor.commit();
			}

			if (resultCode == RESULT_CANCELED)
			{
				// Declining the terms unchecks the box, so a card is not saved without acceptance;
				// other result codes leave the box as it is.
				saveCardCheck.setChecked(false);
			}
		}
		break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch (requestCode)
		{
			case 1:
				// Request code 1 matches requestCameraPermission; an empty results array is
				// treated as a denial.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Prossegue com a leitura
					startCardScanner();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setMessage(R.string.sem_permissao_camera);					
					builder.setPositiveButton(R.string.ok, null);
					
					builder.show();
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
	}

	@Override
	public void conexaoRetornouComSucesso(ConnectionTask tarefa) 
	{
		// A session refresh runs alongside the ticket query; its result is saved and the method
		// returns before dismissing the dialog, which stays until the query answers.
		if (tarefa instanceof SessionRefreshTask)
		{
			Session sessao = (Session)tarefa.result;
			
			sessao.save(this);
			
			return;
		}
		
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (tarefa instanceof TicketQueryTask)
		{
			ticket = (NeposTicket) tarefa.result;

			showTicketData();
			
			// After an unclear payment failure, an amount of zero or less on the fresh ticket
			// means the payment was applied and is logged as a success.
			if (ticketPaid)
			{
				if (amountCents <= 0)
				{
					Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), R.string.ticket_pago_com_sucesso_nepos, Snackbar.LENGTH_LONG).show();
					
					Bundle params = new Bundle();
					
					params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
					params.putString("sucesso", formatAnalyticsValue(getString(R.string.ga_sucesso_sim)));
					params.putString("cartao_credito_gravado", formatAnalyticsValue(savedCardStatus));
					params.putString("ticket", formatAnalyticsValue(ticket.number));
					
					getAnalytics().logEvent("pagar_estacionamento_concluido", params);
				}
				else
				{
					Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), R.string.erro_conexao_pagar_ticket_consultado, Snackbar.LENGTH_LONG).show();
				}
			}
			else
			{
				// A plain query that was not a payment check is reported as a successful request.
				sendTicketRequest(ticketQueryTask, "consulta_ticket", false, null);
			}
		}
		else if (tarefa instanceof PaymentTask)
		{
			NeposReceipt recibo = (NeposReceipt)tarefa.result;
			
			// The card is stored only when the user asked for it and the receipt carries a
			// non-empty token; ticket.cardToken is updated so later checks see it.
			if (saveCardCheck.isChecked() && !recibo.cardToken.equalsIgnoreCase(""))
			{
				ticket.cardToken = recibo.cardToken;

				CardUtil.saveCard(hostActivity, session.getUserId(), recibo.cardToken, cardNumberField.getText().toString());
				
				Bundle params = new Bundle();
				
				params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
				params.putString("item_tipo", formatAnalyticsValue(getString(R.string.ga_cartao)));
				params.putString("ticket", formatAnalyticsValue(ticket.number));
				
				getAnalytics().logEvent("salvar_item", params);
			}
			
			Bundle params = new Bundle();
			
			params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
			params.putString("sucesso", formatAnalyticsValue(getString(R.string.ga_sucesso_sim)));
			params.putString("ticket", formatAnalyticsValue(ticket.number));
			params.putString("cartao_credito_gravado", formatAnalyticsValue(savedCardStatus));
			
			getAnalytics().logEvent("pagar_estacionamento_concluido", params);

			// Reports the successful payment request before leaving for the receipt screen.
			sendTicketRequest(tarefa, "pagamento_ticket", false, null);
			
			// Carrega a página de recibo
			Intent intent = new Intent(getApplicationContext(), ActivityProvider.instance.resolve(ReciboNEPOSActivity.class).getClass());

			intent.putExtra("recibo", recibo);
			intent.putExtra("pagamento", true);

			startActivity(intent);
			
			// Finishing removes this screen so going back does not return to the paid ticket.
			finish();
		}
	}

	@Override
	public void conexaoRetornouComErro(ConnectionTask tarefa) 
	{
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		
		// The -401 handling is shared by both task types and does not return, so the type-specific
		// branches below still run afterwards.
		if (tarefa.error.getCode() == -401)	// Resposta 401, a sessão foi expirada
		{
			if (paymentTask != null)
			{
				paymentTask.cancel();	// Cancela a tarefa de pagamento
			}
			
			if (ticketQueryTask != null)
			{
				ticketQueryTask.cancel(); // Cancela a tarefa de consulta
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.aviso);
			builder.setMessage(R.string.erro_sessao_expirada);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handleExpiredSession(hostActivity);
				}
			});
			
			// Não permite que a caixa de diálogo seja fechada
			builder.setCancelable(false);
			
			builder.show();
		}
		
		if (tarefa instanceof TicketQueryTask)
		{
			int messageId = R.string.erro_conexao_recarregar_ticket;
			
			if (ticketPaid)
			{
				messageId = R.string.erro_conexao_pagar_ticket;
			}
			
			Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), messageId, Snackbar.LENGTH_LONG).show();
			
			// A failed check after a payment attempt is not reported again, since the payment
			// failure was already reported; either way the screen closes.
			if (!ticketPaid)
			{
				sendTicketRequest(ticketQueryTask, "consulta_ticket", true, getString(messageId));
			}
			
			finish();
		}
		else if (tarefa instanceof PaymentTask)
		{	
			ScreenUtil.hideKeyboard(this);

			// Session expiry on payment logs the user out and returns RESULT_CANCELED with
			// sessaoExpirada set to the caller.
			if (tarefa.error.getCode() == -401) // Resposta 401, a sessão foi expirada
			{	
				Bundle params = new Bundle();
				
				params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
				params.putString("mensagem", formatAnalyticsValue(getString(R.string.ga_sessao_expirada)));
				
				getAnalytics().logEvent("pagar_estacionamento_concluido", params);
				
				sendTicketRequest(tarefa, "pagamento_ticket", true, tarefa.error.getMessage());
				
				AppUtil.logout(this);
				
				Intent intent = new Intent();
				
				intent.putExtra("sessaoExpirada", true);
				
				setResult(RESULT_CANCELED, intent);
			}
			else if (tarefa.error.getCode() == -422) // Resposta 422
			{
				String message = getString(R.string.erro_conexao_pagar_ticket);
				
				// The server message is preferred when non-empty; otherwise the generic payment
				// error string is shown.
				if (!tarefa.error.getMessage().equalsIgnoreCase(""))
				{
					message = tarefa.error.getMessage();
				}
				
				Snackbar.make(findViewById(R.id.pagar_estacionamento_nepos_layout), message, Snackbar.LENGTH_LONG).show();
				
				Bundle params = new Bundle();
				
				params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
				params.putString("sucesso", formatAnalyticsValue(getString(R.string.ga_sucesso_nao)));
				params.putString("ticket", formatAnalyticsValue(ticket.number));
				params.putString("cartao_credito_gravado", formatAnalyticsValue(savedCardStatus));
				
				getAnalytics().logEvent("pagar_estacionamento_concluido", params);
				
				sendTicketRequest(tarefa, "pagamento_ticket", true, tarefa.error.getMessage());
			}
			else
			{
				Bundle params = new Bundle();
				
				params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
				params.putString("sucesso", formatAnalyticsValue(getString(R.string.ga_sucesso_nao)));
				params.putString("ticket", formatAnalyticsValue(ticket.number));
				
				getAnalytics().logEvent("pagar_estacionamento_concluido", params);
				
				sendTicketRequest(tarefa, "pagamento_ticket", true, "");
				
				// The outcome is unknown, so the flag is set and the ticket is queried again; the
				// success callback then decides from the new amount whether the payment went
				// through.
				ticketPaid = true;			
				
				/* Recarrega os dados da passagem de estacionamento para que seja
				 * refletido o status da passagem ... */
				requestTicketQuery();
			}
		}
	}

	// Nothing is sent for a null task; the error flag and message are set on the update task only
	// when isError is true.
	private void sendTicketRequest(ConnectionTask task, String request, boolean isError, String message)
	{
		if (task != null)
		{
			UpdateRequestTask atualizarRequisicaoTarefa = new UpdateRequestTask(task, request, session.getRequestToken(), ticket.number);

			if (isError)
			{
				atualizarRequisicaoTarefa.error = isError;
				atualizarRequisicaoTarefa.errorMessage = message;
			}

			atualizarRequisicaoTarefa.execute();
		}
	}

	// Only 13 to 16 digits are checked for a brand; shorter or longer input resets the spinner to
	// its placeholder.
	private void updateCardBrand(String cardNumber)
	{
		int numberLength = cardNumber.length();
		
		if (numberLength < 13 || numberLength > 16)
		{
			brandSpinner.setSelection(0);
		}
		else
		{
			String brand = "";
			
			int maxLength = 16;
			
			// Obtém as bandeiras listadas no spinner
			String brandArray[] = CardUtil.getBrands(brandSpinner);
			
			// Obtém qual a bandeira do cartão (se possível)
			brand = CardUtil.detectBrand(cardNumber);
			
			if (!brand.equalsIgnoreCase("INDETERMINADA"))
			{
				// AMEX numbers are capped at 15 digits and all others at 16, so focus jumps to the
				// security code on the last digit, for example after the fifteenth digit of an
				// AMEX card.
				if ("AMEX".equals(brand))
				{
					// A bandeira do cartão tem 15 dígitos, não 16
					maxLength = 15;
				}
				
				// Selects the first spinner entry matching the detected brand, ignoring case; if
				// none matches, the selection is left unchanged.
				for (int i = 0; i < brandArray.length; i++)
				{
					if (brandArray[i].equalsIgnoreCase(brand))
					{
						brandSpinner.setSelection(i);

						break;
					}
				}
			}
			else
			{
				brandSpinner.setSelection(0);
			}
			
			CardUtil.setMaxLength(cardNumberField, maxLength);
			
			if (cardNumber.length() == maxLength)
			{
				securityCodeField.requestFocus();
			}
		}
	}
	
	// Resets the payment timeout window, derives amountCents, shows or hides the payment form and
	// re-reads the stored card.
	private void showTicketData()
	{
		lastRequestTime = SystemClock.elapsedRealtime();
		
		ticketNumberView.setText(ticket.number);
		entryText.setText(ticket.entryDate + " às " + ticket.entryTime);
		
		try
		{
			String valorTicket = ticket.amount;

			// Dots are removed as thousands separators before pt-BR parsing reads the comma as the
			// decimal mark: "1.234,50" becomes "1234,50", 1234.5, and then 123450 cents.
			valorTicket = valorTicket.replace(".", "");

			// Remove os separadores de milhar e converte o valor para centavos
			NumberFormat formatter = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
			Number value = formatter.parse(valorTicket);

			amountCents = (int) Math.round(value.doubleValue() * 100);
		}
		catch (Exception e)
		{
			amountCents = 0;
		}

		// Exibe o valor
		if (amountCents > 0)
		{
			formLayout.setVisibility(View.VISIBLE);
			feeText.setText("R$ " + ticket.amount);
		}
		else
		{
			// A zero, negative or unparsable amount hides the form, so no payment can be started
			// for it.
			formLayout.setVisibility(View.GONE);
			amountCents = 0;
			
			feeText.setText("R$ 0,00");
		}

		// Links para o termo desde que esteja definida a visibilidade do termo
		if (termsAvailable)
		{
			termsLinkView.setVisibility(View.VISIBLE);
		}
		else
		{
			termsLinkView.setVisibility(View.GONE);
		}
		
		refreshSavedCardInfo();
	}
	
	// Shows the dialog first because both callbacks dismiss it, then starts a session refresh and
	// the ticket query together.
	private void requestTicketQuery()
	{
		progressDialog = ProgressDialog.show(this, null, getString(R.string.consultando), true);
		progressDialog.setCancelable(false);
		
		sessionRefreshTask = new SessionRefreshTask(this, AppUtil.getToken(this));
		sessionRefreshTask.execute();
		
		ticketQueryTask = new TicketQueryTask(this);
		
		ticketQueryTask.userId = session.getUserId();
		ticketQueryTask.token = session.getToken();
		ticketQueryTask.ticketNumber = ticket.number;
		ticketQueryTask.parkingCode = ticket.parkingCode;
		
		ticketQueryTask.execute();
	}

	// Static so the checkbox listener can pass the activity in; it reads the per-user key written
	// under request code 107.
	private static boolean hasAcceptedTerms(PagarTicketNEPOSActivity activity)
	{
		SharedPreferences preferences = activity.getSharedPreferences("TERMODEUSO", Context.MODE_PRIVATE);
		
		return preferences.getBoolean("ACEITETERMOV1" + activity.session.getUserKey(), false);
	}

	private void openTermsOfUse()
	{
		// Carrega a página do termo
		Intent intent = new Intent(getApplicationContext(), ActivityProvider.instance.resolve(TermoDeUsoActivity.class).getClass());

		intent.putExtra("URL", "file:///android_asset/estacionamento_termo_uso.html");

		// Started for result with code 107 so acceptance or cancellation can be handled in
		// onActivityResult.
		startActivityForResult(intent, 107);
	}

	private void refreshSavedCardInfo()
	{
		// Overwrites the token the ticket arrived with by the one stored for the current user.
		ticket.cardToken = CardUtil.getSavedCardToken(this, session.getUserId());
		savedCardNumber = CardUtil.getSavedCardNumber(this, session.getUserId());
	}
	
	// An empty document is accepted; otherwise it must validate as a CPF or a CNPJ, and a failure
	// appends its message to errorMessage before returning true.
	private boolean hasInvalidDocument()
	{
		if (errorMessage == null)
		{
			errorMessage = "";
		}
		
		if (documentField.length() != 0)
		{
			// Verifica se o documento é um CPF ou CNPJ válido
			if (!DocumentValidator.isValidCpf(documentField.getText().toString()))
			{
				if (!DocumentValidator.isValidCnpj(documentField.getText().toString()))
				{
					if (!errorMessage.equalsIgnoreCase(""))
					{
						errorMessage += "\n";
					}
		
					errorMessage += getString(R.string.cpf_cnpj_invalido);
					
					return true;
				}
			}
		}
		
		return false;
	}

	// The timeout resource is in minutes: if it held 5, timeout is 300000 ms, and a payment more
	// than five minutes after the ticket was last shown gets the expiry alert instead of a
	// request.
	public void sendPayment(boolean purchase, String data)
	{
		long currentTimeStamp = SystemClock.elapsedRealtime();

		// Obtém o tempo permitido em milissegundos para reenvio
		int timeout = getResources().getInteger(R.integer.nepos_pagamento_timeout_minutos) * 60000;

		if (currentTimeStamp - lastRequestTime > timeout)
		{			
			ScreenUtil.hideKeyboard(this);

			Bundle params = new Bundle();

			params.putString("categoria", formatAnalyticsValue(getString(R.string.ga_estacionamento)));
			params.putString("cartao_credito_gravado", formatAnalyticsValue(savedCardStatus));
			params.putString("ticket", formatAnalyticsValue(ticket.number));

			getAnalytics().logEvent("pagar_estacionamento_tempo_expirado", params);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String message = getString(R.string.alerta_expiracao_nepos);

			builder.setMessage(message);

			builder.setPositiveButton(getString(R.string.ok), new PaymentExpiredListener(this));

			builder.show();
		}
		else
		{
			progressDialog = ProgressDialog.show(this, null, getString(R.string.enviando), true);
			progressDialog.setCancelable(false);

			errorsLayout.setVisibility(View.GONE);

			// Inicia a tarefa para envio
			paymentTask = new PaymentTask(this);

			// data is passed through unchanged: the string returned by CardUtil.encrypt from
			// pagar, or whatever other callers supply.
			paymentTask.cardData = data;
			paymentTask.purchase = purchase;
			paymentTask.transactionCode = ticket.transactionCode;
			paymentTask.document = documentField.getText().toString();
			paymentTask.validationCode = ticket.validationCode;
			paymentTask.ticketNumber = ticket.number;
			paymentTask.token = session.getToken();
			paymentTask.userId = session.getUserId();

			paymentTask.amountCents = amountCents;
			paymentTask.parkingCode = ticket.parkingCode;

			// The same requestId goes with every attempt from this activity instance.
			paymentTask.requestId = requestId;
			paymentTask.execute();
		}
	}

	public void requestCameraPermission()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			startCardScanner();
		}
		else
		{
			// Request code 1 is handled in onRequestPermissionsResult, which starts the scanner
			// once permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	public void startCardScanner()
	{
		String category = formatAnalyticsValue(getString(R.string.ga_estacionamento));

		Bundle bundle = new Bundle();

		bundle.putString("categoria", category);
		bundle.putString("item_tipo", formatAnalyticsValue("ticket"));

		getAnalytics().logEvent("escanear_item", bundle);

		Intent scanIntent = new Intent(this, io.card.payment.CardIOActivity.class);

		// Customize the feature set
		scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
		scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

		startActivityForResult(scanIntent, 5465);
	}
}
