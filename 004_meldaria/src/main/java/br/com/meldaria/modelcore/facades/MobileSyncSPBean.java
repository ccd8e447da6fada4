/*
 * Exposes JSON service methods that let a mobile client pull, create, update and delete records of
 * any named entity while keeping a per-record version in the SincronizadorVersoesMobile entity.
 * Each record is addressed by an index built by MobileSyncHelper.getId from its primary-key
 * values. The read, update and delete paths Base64-decode that index to a JSON object and rebuild
 * the key values from it. Versions are read with MobileSyncHelper.getVersion and stored as 1 when
 * missing. The client's version is compared with the stored one to decide whether a change is
 * applied or reported as a conflict. Every method opens a JapeSession and closes it in finally;
 * the last two read and write a per-user flag in ConfiguracaoUsuario.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.mobile.MobileSyncHelper;
import br.com.meldaria.modelcore.labs.mobile.MobileSyncHelper.Field;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils.OnlyDate;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;

import meldaria.crypt.Base64;

/**
 * Session bean with no state besides serialVersionUID; each public method takes its request JSON
 * from the ServiceContext and writes its reply back with setJsonResponse.
 */
public class MobileSyncSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * O atributo serialVersionUID representa a versão serial de EJB para ser utilizado ao serializar o objeto
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returns one page of up to 500 records of the entity filtered by expression, sending only
	 * rows the client lacks or holds at another version. The client lists what it holds in rows,
	 * each with index and version. On page 0 it also reports client rows whose record is gone or
	 * no longer matches the expression, marked visible false, and returns totalElements.
	 */
	@SuppressWarnings("deprecation")
	public void read(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			// The session is opened before any facade or DAO call, and the finally block closes it
			// even when request validation throws.
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			// page drives both the finder pagination and whether the page-0-only pass over
			// leftover client rows runs.
			BigDecimal page = MobileSyncHelper.getPage(requestBody);

			String entity = null;

			try
			{
				// A missing or non-text entity makes get() or getAsString() throw; the catch
				// registers a specific error, which the outer catch wraps again as CORE_E04392.
				entity = requestBody.get("entity").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04393", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado."));
			}

			ArrayList<JsonObject> rows = new ArrayList<JsonObject>();

			// rows is optional: when absent or not an array the client is treated as holding
			// nothing, so every found record is sent; an element that is not an object makes
			// getAsJsonObject throw.
			if ((requestBody.has("rows")) && (requestBody.get("rows").isJsonArray()))
			{
				for (JsonElement elem : requestBody.get("rows").getAsJsonArray())
				{
					rows.add(elem.getAsJsonObject());
				}
			}

			String expression = null;

			try
			{
				// expression is required as text; an empty or blank value later disables the
				// visibility check in the page-0 pass.
				expression = requestBody.get("expression").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04394", new MGEModelException("O atributo \"expression\" do tipo texto deve ser informado."));
			}

			JsonArray fields = null;

			try
			{
				fields = requestBody.get("fields").getAsJsonArray();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04395", new MGEModelException("O atributo \"fields\" do tipo texto deve ser informado."));
			}

			// pkFields fixes the order in which key values are rebuilt from an index and bound to
			// finder parameters.
			ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finderWrapper = new FinderWrapper(entity, expression);

			FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();

			pagination.setPage(page.intValue());
			// Page size is fixed at 500; page.intValue() drops any fraction of the requested page
			// number.
			pagination.setPageSize(500);

			finderWrapper.setPagination(pagination);
			finderWrapper.setMaxResults(-1);

			Collection<DynamicVO> dynamicVOs = entityFacade.findByDynamicFinderAsVO(finderWrapper);

			JsonArray respRows = new JsonArray();

			Set<String> unexistingFields = new HashSet<String>();

			ArrayList<Field> fieldsEntity = MobileSyncHelper.getFields(entity);

			// Requested field names are matched by exact, case-sensitive name against the entity's
			// field list; names with no match are kept once each in the set, skipped when building
			// payloads and reported back as unexistingFields.
			for (JsonElement elem : fields)
			{
				boolean contains = false;

				for (Field field : fieldsEntity)
				{
					if (field.getName().equals(elem.getAsString()))
					{
						contains = true;

						break;
					}
				}

				if (!contains)
				{
					unexistingFields.add(elem.getAsString());
				}
			}

			//////////////////////////////////// INÍCIO: VERIFICA MUDANÇAS ////////////////////////////////////

			BigDecimal totalElements = MobileSyncHelper.count(entity, expression);

			// totalElements starts at the count of all records matching expression and drops by 1
			// for each record the client already holds at the current version; for example, a
			// count of 1200 with 300 unchanged client rows on this page gives 900 before the
			// page-0 additions.
			for (DynamicVO vo : dynamicVOs)
			{
				String id = MobileSyncHelper.getId(entity, pkFields, vo);

				BigDecimal versao = MobileSyncHelper.getVersion(id);

				// A record seen for the first time gets version 1 stored under its index and
				// entity name, so later calls compare against a persisted value.
				if (BigDecimalUtil.isEmpty(versao))
				{
					versao = BigDecimal.ONE;

					JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");

					((FluidCreateVO) mobileSyncDAO.create().set("ID", id).set("NOMEINSTANCIA", entity)).set("VERSAO", versao).save();
				}

				JsonObject obj = MobileSyncHelper.getForId(rows, id);

				// The client's version is read as a long before the comparison; a matching row
				// with an equal version is neither sent nor counted.
				if ((obj != null) && (versao.compareTo(new BigDecimal(obj.get("version").getAsLong())) == 0))
				{
					totalElements = totalElements.subtract(BigDecimal.ONE);
				}
				else
				{
					JsonObject row = new JsonObject();

					// Each sent row carries index, version, payload and visible, the same shape
					// the page-0 pass uses for rows it reports.
					row.addProperty("index", id);
					row.addProperty("version", versao);

					JsonObject payload = new JsonObject();

					for (JsonElement elem : fields)
					{
						String field = elem.getAsString();

						if (unexistingFields.contains(field))
						{
							continue;
						}

						// Values are written by exact class: null as JSON null, BigDecimal as a
						// number, Timestamp as ddMMyyyy HH:mm:ss text, OnlyDate as ddMMyyyy text,
						// and anything else is cast to String; subclasses do not match because
						// getClass() is compared with ==.
						Object property = vo.getProperty(field);

						if (property == null)
						{
							payload.add(field, null);
						}
						else if (property.getClass() == BigDecimal.class)
						{
							payload.addProperty(field, (BigDecimal) property);
						}
						else if (property.getClass() == Timestamp.class)
						{
							payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
						}
						else if (property.getClass() == OnlyDate.class)
						{
							payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((OnlyDate) property));
						}
						else
						{
							payload.addProperty(field, (String) property);
						}
					}

					row.add("payload", payload);
					row.addProperty("visible", true);

					respRows.add(row);

				}

				if (obj != null)
				{
					// Removing the matched client row leaves in rows only indexes not found on
					// this page, which is what the page-0 pass examines.
					rows.remove(obj);
				}
			}

			//////////////////////////////////// FIM: VERIFICA MUDANÇAS ////////////////////////////////////

			//////////////////////////////////// INÍCIO: VERIFICA INEXISTÊNCIAS ////////////////////////////////////

			if (BigDecimal.ZERO.compareTo(page) == 0)
			{
				// Runs only for page 0 and walks every leftover client row, including rows whose
				// records sit on later pages of the same query.
				for (JsonObject row : rows)
				{
					String index = row.get("index").getAsString();

					//////////////////////////////////// INÍCIO: VERIFICA SE O ÍNDICE EXISTE ////////////////////////////////////

					BigDecimal versao = MobileSyncHelper.getVersion(index);

					// An index the server has never versioned is registered at version 1 before
					// the record is looked up, so the reply always carries a stored version.
					if (BigDecimalUtil.isEmpty(versao))
					{
						versao = BigDecimal.ONE;

						JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");

						((FluidCreateVO) mobileSyncDAO.create().set("ID", index).set("NOMEINSTANCIA", entity)).set("VERSAO", versao).save();
					}

					//////////////////////////////////// FIM: VERIFICA SE O ÍNDICE EXISTE ////////////////////////////////////

					//////////////////////////////////// INÍCIO: PROCURA REGISTRO PELO INDEX ////////////////////////////////////

					JsonObject id = (JsonObject) new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();

					// The index is Base64 text of a JSON object keyed by primary-key field names.
					// Each key value is rebuilt in pkFields order: absent or JSON null gives null,
					// a bare JSON number gives BigDecimal, and quoted text is first tried as a
					// ddMMyyyy HH:mm:ss Timestamp and otherwise kept as text. Arrays or objects
					// add nothing, which shortens the key array.
					ArrayList<Object> keyValues = new ArrayList<Object>();

					for (String pkField : pkFields)
					{
						if ((id.get(pkField) == null) || (id.get(pkField).isJsonNull()))
						{
							keyValues.add(null);
						}
						else if (id.get(pkField).isJsonPrimitive())
						{
							try
							{
								if (id.get(pkField).toString().startsWith("\""))
								{
									// The throw for a quoted value is caught just below, so quoted
									// text such as "10" skips getAsBigDecimal and stays text
									// instead of becoming the number 10.
									throw SKError.registry(TSLevel.ERROR, "CORE_E04396", new Exception("PK com caracter especial"));
								}

								keyValues.add(id.get(pkField).getAsBigDecimal());
							}
							catch (Exception ex)
							{
								String value = id.get(pkField).getAsString();

								try
								{
									keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime()));
								}
								catch (Exception ex2)
								{
									keyValues.add(value);
								}
							}
						}
					}

					DynamicVO vo = null;

					try
					{
						// Lookup failures are only printed; vo stays null and the row is reported
						// as a missing record.
						vo = (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

					JsonObject newRow = new JsonObject();

					newRow.addProperty("index", index);
					newRow.addProperty("version", versao);

					if (vo != null)
					{
						JsonObject payload = new JsonObject();

						for (JsonElement elem : fields)
						{
							String field = elem.getAsString();

							if (vo.containsProperty(field))
							{
								Object property = vo.getProperty(field);

								if (property == null)
								{
									payload.add(field, null);
								}
								else if (property.getClass() == BigDecimal.class)
								{
									payload.addProperty(field, (BigDecimal) property);
								}
								else if (property.getClass() == Timestamp.class)
								{
									payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
								}
								else if (property.getClass() == OnlyDate.class)
								{
									payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((OnlyDate) property));
								}
								else
								{
									payload.addProperty(field, (String) property);
								}
							}
							else
							{
								payload.add(field, null);
							}
						}

						newRow.add("payload", payload);

						boolean invisible = false;

						// A record that still exists is reported only when it fails the
						// expression; with a blank expression it stays visible and nothing is sent
						// for it.
						if ((expression == null) || ("".equals(expression.trim())))
						{
							invisible = false;
						}
						else
						{
							String pkExpression = "";

							for (String pkField : pkFields)
							{
								// Builds one placeholder per key, so keys A and B with expression
								// X > 0 give "A = ? AND B = ? AND (X > 0)", bound to keyValues in
								// the same order.
								pkExpression = pkExpression + pkField + " = ? AND ";
							}

							FinderWrapper finder = new FinderWrapper(entity, pkExpression + "(" + expression + ")", keyValues.toArray());

							if (JapeFactory.getEntityFacade().findByDynamicFinderAsVO(finder).isEmpty())
							{
								invisible = true;
							}
						}

						// Rows sent as invisible add 1 to totalElements because the initial count
						// did not include them.
						if (invisible)
						{
							newRow.addProperty("visible", false);

							totalElements = totalElements.add(BigDecimal.ONE);

							respRows.add(newRow);
						}
					}
					else
					{
						// A record that cannot be found is sent with a null payload and visible
						// false so the client can drop it.
						newRow.add("payload", null);
						newRow.addProperty("visible", false);

						totalElements = totalElements.add(BigDecimal.ONE);

						respRows.add(newRow);
					}

					//////////////////////////////////// FIM: PROCURA REGISTRO PELO INDEX ////////////////////////////////////
				}
			}

			//////////////////////////////////// FIM: VERIFICA INEXISTÊNCIAS ////////////////////////////////////

			JsonObject responseBody = new JsonObject();

			responseBody.addProperty("page", page);
			responseBody.addProperty("numberOfElements", respRows.size());

			// totalElements is only sent for page 0, where the leftover client rows have been
			// folded into it.
			if (BigDecimal.ZERO.compareTo(page) == 0)
			{
				responseBody.addProperty("totalElements", totalElements);
			}

			// hasMore is read from the pagination object after the finder has run with it.
			responseBody.addProperty("hasMoreResult", pagination.hasMore());
			responseBody.addProperty("entity", entity);
			responseBody.add("rows", respRows);

			JsonArray unexistingFieldsArray = new JsonArray();

			for (String field : unexistingFields)
			{
				unexistingFieldsArray.add(new JsonPrimitive(field));
			}

			responseBody.add("unexistingFields", unexistingFieldsArray);

			ctx.setJsonResponse(responseBody);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			throw SKError.registry(TSLevel.ERROR, "CORE_E04392", new MGEModelException(ex));
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inserts one record of the entity from payload and answers with the stored values, the new
	 * index and its version. Payload keys that are not entity fields are ignored for the insert
	 * but stay in the returned payload and are listed in unexistingFields.
	 */
	@SuppressWarnings({ "deprecation", "unlikely-arg-type" })
	public void create(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String entity = null;

			try
			{
				entity = requestBody.get("entity").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04398", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado."));
			}

			JsonObject payload = null;

			try
			{
				payload = requestBody.get("payload").getAsJsonObject();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04399", new MGEModelException("O atributo \"payload\" do tipo objeto deve ser informado."));
			}

			JapeWrapper entityDAO = JapeFactory.dao(entity);

			FluidCreateVO create = entityDAO.create();

			ArrayList<String> fields = new ArrayList<String>();

			ArrayList<Field> existingFields = MobileSyncHelper.getFields(entity);

			Set<String> unexistingFields = new HashSet<String>();

			for (Map.Entry<String, JsonElement> entry : payload.entrySet())
			{
				boolean contains = false;

				for (Field field : existingFields)
				{
					if (field.getName().equals(entry.getKey()))
					{
						contains = true;

						break;
					}
				}

				if (!contains)
				{
					unexistingFields.add(entry.getKey());
				}
				else
				{
					fields.add((String) entry.getKey());

					// A JSON null leaves the field unset, so the saved record gets whatever the
					// create path defaults to; arrays and objects are also not set.
					if ((entry.getValue() == null) || (entry.getValue().isJsonNull()))

					{
						;
					}
					else if (entry.getValue().isJsonPrimitive())
					{
						try
						{
							// Same quoting rule as key values: quoted text skips number parsing
							// and becomes a Timestamp when it parses as ddMMyyyy HH:mm:ss,
							// otherwise plain text.
							if (entry.getValue().toString().startsWith("\""))
							{
								throw SKError.registry(TSLevel.ERROR, "CORE_E04400", new Exception("PK com caracter especial"));
							}

							create.set((String) entry.getKey(), entry.getValue().getAsBigDecimal());
						}
						catch (Exception ex)
						{
							String value = entry.getValue().getAsString();

							try
							{
								create.set((String) entry.getKey(), new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime()));
							}
							catch (Exception ex2)
							{
								create.set((String) entry.getKey(), value);
							}
						}
					}
				}
			}

			DynamicVO vo = (DynamicVO) create.save();

			// Overwrites each known field in payload with the value as saved, in the same text
			// formats used by read, so the client sees what the save stored.
			for (String field : fields)
			{
				if (vo.containsProperty(field))
				{
					Object property = vo.getProperty(field);

					if (property == null)
					{
						payload.add(field, null);
					}
					else if (property.getClass() == BigDecimal.class)
					{
						payload.addProperty(field, (BigDecimal) property);
					}
					else if (property.getClass() == Timestamp.class)
					{
						payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
					}
					else if (property.getClass() == OnlyDate.class)
					{
						payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((OnlyDate) property));
					}
					else
					{
						payload.addProperty(field, (String) property);
					}
				}
				else
				{
					payload.add(field, null);
				}
			}

			// The index is built from the saved record, so it reflects the key values as stored,
			// and a version of 1 is registered if none exists for it.
			String id = MobileSyncHelper.getId(entity, MobileSyncHelper.getPkFields(entity), vo);

			BigDecimal versao = MobileSyncHelper.getVersion(id);

			if (BigDecimalUtil.isEmpty(versao))
			{
				versao = BigDecimal.ONE;

				JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");

				((FluidCreateVO) mobileSyncDAO.create().set("ID", id).set("NOMEINSTANCIA", entity)).set("VERSAO", versao).save();
			}

			JsonObject responseBody = new JsonObject();

			responseBody.addProperty("entity", entity);
			responseBody.addProperty("index", id);
			responseBody.addProperty("version", versao);
			responseBody.add("payload", payload);

			JsonArray unexistingFieldsArray = new JsonArray();

			for (String field : unexistingFields)
			{
				unexistingFieldsArray.add(new JsonPrimitive(field));
			}

			responseBody.add("unexistingFields", unexistingFieldsArray);

			ctx.setJsonResponse(responseBody);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			throw SKError.registry(TSLevel.ERROR, "CORE_E04397", new MGEModelException(ex));
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies the client's payload to an existing record only when the client's version equals the
	 * stored version; otherwise it answers conflict true with the server's current values for the
	 * payload's keys.
	 */
	@SuppressWarnings("unlikely-arg-type")
	public void update(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String entity = null;

			try
			{
				entity = requestBody.get("entity").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04402", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado."));
			}

			String index = null;

			try
			{
				index = requestBody.get("index").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04403", new MGEModelException("O atributo \"index\" do tipo texto deve ser informado."));
			}

			BigDecimal version = null;

			try
			{
				// version is required as a number and is compared with the stored version with
				// compareTo, so 1 and 1.0 count as equal.
				version = requestBody.get("version").getAsBigDecimal();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04404", new MGEModelException("O atributo \"version\" do tipo num\u00e9rico deve ser informado."));
			}

			JsonObject payload = null;

			try
			{
				payload = requestBody.get("payload").getAsJsonObject();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04405", new MGEModelException("O atributo \"payload\" do tipo objeto deve ser informado."));
			}

			ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);

			// Same key rebuild as in read: the Base64 index is parsed as JSON and each pkFields
			// entry becomes null, BigDecimal, Timestamp or text.
			JsonObject id = (JsonObject) new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();

			ArrayList<Object> keyValues = new ArrayList<Object>();

			for (String pkField : pkFields)
			{
				if ((id.get(pkField) == null) || (id.get(pkField).isJsonNull()))

				{
					keyValues.add(null);
				}
				else if (id.get(pkField).isJsonPrimitive())
				{
					try
					{
						if (id.get(pkField).toString().startsWith("\""))
						{
							throw SKError.registry(TSLevel.ERROR, "CORE_E04406", new Exception("PK com caracter especial"));
						}

						keyValues.add(id.get(pkField).getAsBigDecimal());
					}
					catch (Exception ex)
					{
						String value = id.get(pkField).getAsString();

						try
						{
							keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime()));
						}
						catch (Exception ex2)
						{
							keyValues.add(value);
						}
					}
				}
			}

			JsonObject responseBody = new JsonObject();

			responseBody.addProperty("entity", entity);
			responseBody.addProperty("index", index);

			// Payload keys that are not entity fields are collected here and later excluded from
			// the update and reported back.
			Set<String> unexistingFields = new HashSet<String>();

			for (Map.Entry<String, JsonElement> entry : payload.entrySet())
			{
				boolean contains = false;

				for (Field field : MobileSyncHelper.getFields(entity))
				{
					if (field.getName().equals(entry.getKey()))
					{
						contains = true;

						break;
					}
				}

				if (!contains)
				{
					unexistingFields.add(entry.getKey());
				}
			}

			// The stored version is read before the record lookup; it may be null when the index
			// was never registered.
			BigDecimal versao = MobileSyncHelper.getVersion(index);

			DynamicVO vo = null;

			try
			{
				vo = (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (vo != null)
			{
				// serverPayload mirrors the payload's keys with the record's current values, using
				// null for keys the record lacks; it is only sent when there is a conflict.
				JsonObject serverPayload = new JsonObject();

				for (Map.Entry<String, JsonElement> entry : payload.entrySet())
				{
					if (vo.containsProperty((String) entry.getKey()))
					{
						Object property = vo.getProperty((String) entry.getKey());

						if (property == null)
						{
							serverPayload.add((String) entry.getKey(), null);
						}
						else if (property.getClass() == BigDecimal.class)
						{
							serverPayload.addProperty((String) entry.getKey(), (BigDecimal) property);
						}
						else if (property.getClass() == Timestamp.class)
						{
							serverPayload.addProperty((String) entry.getKey(), new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
						}
						else if (property.getClass() == OnlyDate.class)
						{
							serverPayload.addProperty((String) entry.getKey(), new SimpleDateFormat("ddMMyyyy").format((OnlyDate) property));
						}
						else
						{
							serverPayload.addProperty((String) entry.getKey(), (String) property);
						}
					}
					else
					{
						serverPayload.add((String) entry.getKey(), null);
					}
				}

				if (versao != null)
				{
					if (versao.compareTo(version) == 0)
					{
						JapeWrapper entityDAO = JapeFactory.dao(entity);

						FluidUpdateVO update = entityDAO.prepareToUpdateByPK(new Object[]

								{ vo.getPrimaryKey() });

						for (Map.Entry<String, JsonElement> entry : payload.entrySet())
						{
							// Primary-key fields and unknown fields are never written, so the
							// update cannot change the record's identity.
							if ((!pkFields.contains(entry.getKey())) && (!unexistingFields.contains(entry.getKey())))
							{
								// Unlike create, a JSON null here clears the field.
								if ((entry.getValue().isJsonNull()))
								{
									update.set((String) entry.getKey(), null);
								}
								else if (entry.getValue().isJsonPrimitive())
								{
									try
									{
										if (entry.getValue().toString().startsWith("\""))
										{
											throw SKError.registry(TSLevel.ERROR, "CORE_E04406", new Exception("PK com caracter especial"));
										}

										update.set((String) entry.getKey(), entry.getValue().getAsBigDecimal());
									}
									catch (Exception ex)
									{
										String value = entry.getValue().getAsString();

										try
										{
											update.set((String) entry.getKey(), new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime()));
										}
										catch (Exception ex2)
										{
											update.set((String) entry.getKey(), value);
										}
									}
								}
							}
						}

						update.update();

						// The version is read again after the update, so the response carries
						// whatever version is stored at that point rather than one computed here.
						versao = MobileSyncHelper.getVersion(index);

						// On success the client's own payload is echoed back with conflict false.
						responseBody.add("payload", payload);
						responseBody.addProperty("conflict", false);
					}
					else
					{
						responseBody.add("payload", serverPayload);
						responseBody.addProperty("conflict", true);
					}
				}
				else
				{
					// A record that exists but has no stored version is not updated; it is
					// answered as a conflict and registered at version 1.
					responseBody.add("payload", serverPayload);
					responseBody.addProperty("conflict", true);

					versao = BigDecimal.ONE;

					JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");

					((FluidCreateVO) mobileSyncDAO.create().set("ID", index).set("NOMEINSTANCIA", entity)).set("VERSAO", versao).save();
				}
			}
			else
			{
				// A record that cannot be found is answered as a conflict with a null payload;
				// version 1 is reported when none is stored, but nothing is saved.
				responseBody.add("payload", null);
				responseBody.addProperty("conflict", true);

				if (BigDecimalUtil.isEmpty(versao))
				{
					versao = BigDecimal.ONE;
				}
			}

			responseBody.addProperty("version", versao);

			JsonArray unexistingFieldsArray = new JsonArray();

			for (String field : unexistingFields)
			{
				unexistingFieldsArray.add(new JsonPrimitive(field));
			}

			responseBody.add("unexistingFields", unexistingFieldsArray);

			ctx.setJsonResponse(responseBody);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			throw SKError.registry(TSLevel.ERROR, "CORE_E04401", new MGEModelException(ex));
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the record named by index unless the stored version differs from the client's, in
	 * which case it returns the current values of the requested fields with conflict true. A
	 * record that cannot be found counts as already deleted, with no conflict.
	 */
	@SuppressWarnings({ "deprecation", "unlikely-arg-type" })
	public void delete(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String entity = null;

			try
			{
				entity = requestBody.get("entity").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04408", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado."));
			}

			String index = null;

			try
			{
				index = requestBody.get("index").getAsString();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04409", new MGEModelException("O atributo \"index\" do tipo texto deve ser informado."));
			}

			BigDecimal version = null;

			try
			{
				version = requestBody.get("version").getAsBigDecimal();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04410", new MGEModelException("O atributo \"version\" do tipo num\u00e9rico deve ser informado."));
			}

			JsonArray fields = null;

			try
			{
				fields = requestBody.get("fields").getAsJsonArray();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				throw SKError.registry(TSLevel.ERROR, "CORE_E04411", new MGEModelException("O atributo \"fields\" do tipo texto deve ser informado."));
			}

			ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);

			JsonObject id = (JsonObject) new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();

			ArrayList<Object> keyValues = new ArrayList<Object>();

			for (String pkField : pkFields)
			{
				if ((id.get(pkField) == null) || (id.get(pkField).isJsonNull()))

				{
					keyValues.add(null);
				}
				else if (id.get(pkField).isJsonPrimitive())
				{
					try
					{
						if (id.get(pkField).toString().startsWith("\""))
						{
							throw SKError.registry(TSLevel.ERROR, "CORE_E04412", new Exception("PK com caracter especial"));
						}

						keyValues.add(id.get(pkField).getAsBigDecimal());
					}
					catch (Exception ex)
					{
						String value = id.get(pkField).getAsString();

						try
						{
							keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime()));
						}
						catch (Exception ex2)
						{
							keyValues.add(value);
						}
					}
				}
			}

			BigDecimal versao = MobileSyncHelper.getVersion(index);

			JsonObject responseBody = new JsonObject();

			responseBody.addProperty("entity", entity);
			responseBody.addProperty("index", index);

			DynamicVO vo = null;

			try
			{
				// Lookup failures are only printed; vo stays null and the record is treated as
				// already gone.
				vo = (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (vo == null)
			{
				if (BigDecimalUtil.isEmpty(versao))
				{
					versao = BigDecimal.ONE;
				}

				responseBody.addProperty("version", versao);
				responseBody.add("payload", null);
				responseBody.addProperty("conflict", false);
			}
			else if ((versao != null) && (versao.compareTo(version) != 0))
			{
				responseBody.addProperty("version", versao);

				JsonObject payload = new JsonObject();

				// Builds the conflict payload from the requested fields, with null for fields the
				// record lacks, using the same formats as read.
				for (JsonElement elem : fields)
				{
					String field = elem.getAsString();

					if (vo.containsProperty(field))
					{
						Object property = vo.getProperty(field);

						if (property == null)
						{
							payload.add(field, null);
						}
						else if (property.getClass() == BigDecimal.class)
						{
							payload.addProperty(field, (BigDecimal) property);
						}
						else if (property.getClass() == Timestamp.class)
						{
							payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
						}
						else if (property.getClass() == OnlyDate.class)
						{
							payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((OnlyDate) property));
						}
						else
						{
							payload.addProperty(field, (String) property);
						}
					}
					else
					{
						payload.add(field, null);
					}
				}

				responseBody.add("payload", payload);
				responseBody.addProperty("conflict", true);
			}
			else
			{
				JapeWrapper entityDAO = JapeFactory.dao(entity);

				entityDAO.delete(new Object[]

						{ vo.getPrimaryKey() });

				// After the delete the version is reported as 1 when none was stored, otherwise it
				// is read again from the store.
				if (BigDecimalUtil.isEmpty(versao))
				{
					versao = BigDecimal.ONE;
				}
				else
				{
					versao = MobileSyncHelper.getVersion(index);
				}

				responseBody.addProperty("version", versao);
				responseBody.add("payload", null);
				responseBody.addProperty("conflict", false);
			}

			Set<String> unexistingFields = new HashSet<String>();

			// unexistingFields is checked against the requested fields in every outcome, even when
			// no payload is built.
			for (JsonElement elem : fields)
			{
				boolean contains = false;

				for (Field field : MobileSyncHelper.getFields(entity))
				{
					if (field.getName().equals(elem.getAsString()))
					{
						contains = true;

						break;
					}
				}

				if (!contains)
				{
					unexistingFields.add(elem.getAsString());
				}
			}

			JsonArray unexistingFieldsArray = new JsonArray();

			for (String field : unexistingFields)
			{
				unexistingFieldsArray.add(new JsonPrimitive(field));
			}

			responseBody.add("unexistingFields", unexistingFieldsArray);

			ctx.setJsonResponse(responseBody);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			throw SKError.registry(TSLevel.ERROR, "CORE_E04407", new MGEModelException(ex));
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Saves the per-user flag isChecked under the form name parametro: updates the
	 * ConfiguracaoUsuario row for that user and form when one exists, otherwise creates it. No
	 * response body is set.
	 */
	public void createOrUpdateParameter(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		
		// params is read before the try block, so a failure here propagates directly and no
		// session has been opened yet.
		JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
				
		BigDecimal codUsu = JsonUtils.getBigDecimal(params, "usuario");	
		String isChecked = JsonUtils.getString(params, "isChecked");
		String parametro = JsonUtils.getString(params, "parametro");

		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity confParameter = null;
			DynamicVO confParameterVO = null;

			// A native COUNT over TSICONF for this user and form decides between updating and
			// creating.
			BigDecimal count = NativeSql.getBigDecimal("COUNT(1) ", "TSICONF",
					"CODUSU = ? AND FORM = ?", new Object[] { codUsu, parametro });

			if (count.compareTo(BigDecimal.ZERO) > 0) {
				// The primary key is passed as form first, then user code.
				confParameter = entityFacade.findEntityByPrimaryKey(
						"ConfiguracaoUsuario", new Object[] { parametro, codUsu });
				confParameterVO = (DynamicVO) confParameter.getValueObject();
				confParameterVO.setProperty("FORM", parametro);
				confParameterVO.setProperty("CONF", isChecked);
				confParameterVO.setProperty("CODUSU", codUsu);
			

				// Writing the changed value object back through the entity is what persists the
				// update.
				confParameter.setValueObject((EntityVO) confParameterVO);
				
				
			} else {
				confParameterVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario");
				confParameterVO.setProperty("FORM", parametro);
				confParameterVO.setProperty("CONF", isChecked);
				confParameterVO.setProperty("CODUSU", codUsu);
			
				
				entityFacade.createEntity("ConfiguracaoUsuario",
						(EntityVO) confParameterVO);
	
			}

		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			JapeSession.close(hnd);
		}
	
	}
	
	/**
	 * Answers isChecked for the user and form: true only when the stored CONF equals the exact
	 * text "true", false when no row exists or any other value is stored.
	 */
	public void searchParameter(ServiceContext ctx) throws MGEModelException {
	
		SessionHandle hnd = null;
		
		JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
		JsonObject response = new JsonObject();
				
		BigDecimal codUsu = JsonUtils.getBigDecimal(params, "usuario");	
		String parametro = JsonUtils.getString(params, "parametro");
		Boolean isChecked = false;
		
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity confParameter = null;
			DynamicVO confParameterVO = null;

			BigDecimal count = NativeSql.getBigDecimal("COUNT(1) ", "TSICONF",
					"CODUSU = ? AND FORM = ?", new Object[] { codUsu, parametro });

			if (count.compareTo(BigDecimal.ZERO) > 0) {
				confParameter = entityFacade.findEntityByPrimaryKey(
						"ConfiguracaoUsuario", new Object[] { parametro, codUsu });
				confParameterVO = (DynamicVO) confParameter.getValueObject();
									
				// equals is case-sensitive, so a stored "TRUE" yields false.
				isChecked = "true".equals(confParameterVO.asString("CONF")); 
				
				response.addProperty("isChecked", isChecked);
				ctx.setJsonResponse(response);
			} else {

				response.addProperty("isChecked", isChecked);
				ctx.setJsonResponse(response);
				
			}

		} catch (Exception e) {
			// Exceptions are only printed; when they happen before setJsonResponse, no response
			// body is set.
			e.printStackTrace();
			
		} finally {
			JapeSession.close(hnd);
			
		}
	}
	
}
