/*
 * Declares the app's server API as a Retrofit interface. Retrofit turns each annotated method into
 * an HTTP request on a path relative to its base URL and converts JSON bodies into the response
 * classes. Every method is a suspend function returning Response, so an HTTP error status comes
 * back as an unsuccessful Response to be checked, while transport failures still throw. The
 * chunked upload calls share one String upload id in their paths: uploadBegin starts the upload,
 * uploadChunk sends numbered blocks, and uploadComplete returns the finished attachment as the
 * same UploadResponse that the single-request upload gives.
 */
package ru.torrotia.app.net

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit implements this through the proxy built by Retrofit.create; the suspend methods can
 * only be called from a coroutine.
 */
interface ApiService {

    // --- авторизация ---
    @POST("api/auth/code")
    suspend fun codeRequest(@Body body: CodeRequest): Response<CodeResponse>

    /**
     * Second step of code sign-in; answers with the same CodeResponse type as the request and
     * resend calls, so one type carries every step's outcome.
     */
    @POST("api/auth/code/confirm")
    suspend fun codeConfirm(@Body body: CodeConfirmRequest): Response<CodeResponse>

    /**
     * Reuses CodeRequest, so a resend carries exactly the fields of the first code request.
     */
    @POST("api/auth/code/resend")
    suspend fun codeResend(@Body body: CodeRequest): Response<CodeResponse>

    /**
     * Takes no argument, so nothing in the call itself names the session to end.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<GenericResponse>

    @POST("api/device")
    suspend fun registerDevice(@Body body: DeviceRequest): Response<GenericResponse>

    /**
     * Returns the raw ResponseBody with no JSON conversion; the caller must read and close it, or
     * the underlying connection is not released.
     */
    @GET("api/turn")
    suspend fun turn(): Response<ResponseBody>

    // --- синхронизация ---
    @GET("api/sync")
    suspend fun sync(@Query("since") since: Long): Response<SyncResponse>

    // --- лента ---
    @GET("api/conversations")
    suspend fun conversations(): Response<ConversationsResponse>

    /**
     * With before left null, Retrofit omits the query parameter entirely; a non-null value is sent
     * as before=value.
     */
    @GET("api/sections/{id}/messages")
    suspend fun sectionMessages(
        @Path("id") id: Long, @Query("before") before: Long? = null
    ): Response<MessagesResponse>

    /**
     * Same paging rule as sectionMessages, applied to a conversation id instead of a section id.
     */
    @GET("api/conversations/{id}/messages")
    suspend fun conversationMessages(
        @Path("id") id: Long, @Query("before") before: Long? = null
    ): Response<MessagesResponse>

    /**
     * Returns MessageResponse, the same type that createEvent, createPoll and message return.
     */
    @POST("api/sections/{id}/messages")
    suspend fun sendToSection(
        @Path("id") id: Long, @Body body: SendMessageRequest
    ): Response<MessageResponse>

    @POST("api/sections/{id}/events")
    suspend fun createEvent(
        @Path("id") id: Long, @Body body: EventCreateRequest
    ): Response<MessageResponse>

    /**
     * Polls and events are created under a section, like messages, while later poll actions such
     * as voting and closing address the poll by its own id.
     */
    @POST("api/sections/{id}/polls")
    suspend fun createPoll(
        @Path("id") id: Long, @Body body: PollCreateRequest
    ): Response<MessageResponse>

    /**
     * Answers with PollResponse rather than MessageResponse.
     */
    @POST("api/polls/{id}/vote")
    suspend fun votePoll(
        @Path("id") id: Long, @Body body: PollVoteRequest
    ): Response<PollResponse>

    @POST("api/polls/{id}/close")
    suspend fun closePoll(@Path("id") id: Long): Response<GenericResponse>

    @GET("api/messages/{id}")
    suspend fun message(@Path("id") id: Long): Response<MessageResponse>

    /**
     * Retrofit URL-encodes the query text; the three search calls differ only in scope
     * (everywhere, one section, one conversation) and all return MessagesResponse.
     */
    @GET("api/search")
    suspend fun searchEverywhere(@Query("q") q: String): Response<MessagesResponse>

    @GET("api/sections/{id}/search")
    suspend fun searchSection(
        @Path("id") id: Long, @Query("q") q: String
    ): Response<MessagesResponse>

    @GET("api/conversations/{id}/search")
    suspend fun searchConversation(
        @Path("id") id: Long, @Query("q") q: String
    ): Response<MessagesResponse>

    @POST("api/conversations/{id}/read")
    suspend fun readConversation(@Path("id") id: Long): Response<GenericResponse>

    /**
     * Clears a conversation with a POST to a delete sub-path, while deleteCommunity and
     * deleteSection use HTTP DELETE.
     */
    @POST("api/conversations/{id}/delete")
    suspend fun clearConversation(@Path("id") id: Long): Response<GenericResponse>

    @POST("api/sections/{id}/read")
    suspend fun readSection(@Path("id") id: Long): Response<GenericResponse>

    @POST("api/app/crash")
    suspend fun reportCrash(@Body body: CrashReport): Response<GenericResponse>

    // --- вложения ---
    @Multipart
    @POST("api/upload")
    suspend fun upload(@Part file: MultipartBody.Part): Response<UploadResponse>

    @Multipart
    @POST("api/upload")
    suspend fun uploadVoice(
        @Part file: MultipartBody.Part,
        @Part duration: MultipartBody.Part
    ): Response<UploadResponse>

    // --- участники чата ---
    @GET("api/communities/{id}/members")
    suspend fun members(
        @Path("id") id: Long, @Query("status") status: String? = null
    ): Response<MembersResponse>

    /**
     * Each moderation call puts both the community id and the user id in the path; ban, mute and
     * setRole also send a body, while approve, reject, kick and transferOwner send none.
     */
    @POST("api/communities/{id}/members/{uid}/approve")
    suspend fun approve(@Path("id") id: Long, @Path("uid") uid: Long): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/reject")
    suspend fun reject(@Path("id") id: Long, @Path("uid") uid: Long): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/kick")
    suspend fun kick(@Path("id") id: Long, @Path("uid") uid: Long): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/ban")
    suspend fun ban(
        @Path("id") id: Long, @Path("uid") uid: Long, @Body body: ReasonRequest
    ): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/mute")
    suspend fun mute(
        @Path("id") id: Long, @Path("uid") uid: Long, @Body body: MuteRequest
    ): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/role")
    suspend fun setRole(
        @Path("id") id: Long, @Path("uid") uid: Long, @Body body: RoleRequest
    ): Response<GenericResponse>

    @POST("api/communities/{id}/members/{uid}/transfer")
    suspend fun transferOwner(@Path("id") id: Long, @Path("uid") uid: Long): Response<GenericResponse>

    // --- уведомления чата ---
    @POST("api/communities/{id}/notify")
    suspend fun setNotifyMode(@Path("id") id: Long, @Body body: NotifyRequest): Response<GenericResponse>

    // --- профиль ---
    @GET("api/me")
    suspend fun me(): Response<MeResponse>

    /**
     * Returns MeResponse, the same type me returns, for any user id.
     */
    @GET("api/users/{id}")
    suspend fun user(@Path("id") id: Long): Response<MeResponse>

    @POST("api/profile")
    suspend fun updateProfile(@Body body: ProfileRequest): Response<GenericResponse>

    @POST("api/conversations")
    suspend fun createConversation(@Body body: CreateConvRequest): Response<CreateConvResponse>

    // --- сообщества ---
    @GET("api/communities")
    suspend fun communities(): Response<CommunitiesResponse>

    @GET("api/communities/{id}")
    suspend fun community(@Path("id") id: Long): Response<CommunityResponse>

    /**
     * Uses PATCH and, like joinCommunity and createCommunity, answers with the community as
     * CommunityResponse.
     */
    @PATCH("api/communities/{id}")
    suspend fun updateCommunity(
        @Path("id") id: Long, @Body body: UpdateCommunityRequest
    ): Response<CommunityResponse>

    @POST("api/communities/{id}/join")
    suspend fun joinCommunity(@Path("id") id: Long): Response<CommunityResponse>

    /**
     * RSVP goes under api/events by event id, not under the community.
     */
    @POST("api/events/{id}/rsvp")
    suspend fun rsvp(@Path("id") id: Long, @Body body: RsvpRequest): Response<EventResponse>

    @POST("api/communities/{id}/leave")
    suspend fun leaveCommunity(@Path("id") id: Long): Response<GenericResponse>

    @DELETE("api/communities/{id}")
    suspend fun deleteCommunity(@Path("id") id: Long): Response<GenericResponse>

    @POST("api/communities/{id}/invites")
    suspend fun createInvite(
        @Path("id") id: Long, @Body body: CreateInviteRequest
    ): Response<InviteCreateResponse>

    /**
     * The invite code is a String path value, which Retrofit percent-encodes, so characters such
     * as a slash cannot break the path.
     */
    @POST("api/invites/{code}/join")
    suspend fun joinByInvite(@Path("code") code: String): Response<CommunityResponse>

    @GET("api/communities/{id}/invites")
    suspend fun invites(@Path("id") id: Long): Response<InvitesResponse>

    @POST("api/communities")
    suspend fun createCommunity(@Body body: CreateCommunityRequest): Response<CommunityResponse>

    @POST("api/communities/{id}/sections")
    suspend fun createSection(
        @Path("id") id: Long, @Body body: CreateSectionRequest
    ): Response<SectionResponse>

    @DELETE("api/sections/{id}")
    suspend fun deleteSection(@Path("id") id: Long): Response<GenericResponse>

    @GET("api/connections")
    suspend fun connections(): Response<ConnectionsResponse>

    @GET("api/avatars")
    suspend fun avatars(): Response<AvatarsResponse>

    @GET("api/emoji")
    suspend fun emoji(): Response<EmojiResponse>

    @GET("api/users/search")
    suspend fun search(@Query("q") q: String): Response<UsersResponse>

    /**
     * The default empty q is still sent as q=, because Retrofit leaves out a query parameter only
     * when its value is null.
     */
    @GET("api/catalog")
    suspend fun catalog(@Query("q") q: String = ""): Response<CatalogResponse>

    @POST("api/invite")
    suspend fun inviteByEmail(@Body body: InviteEmailRequest): Response<GenericResponse>

    @GET("api/limits")
    suspend fun limits(): Response<LimitsResponse>

    @POST("api/contacts/match")
    suspend fun matchContacts(@Body body: ContactsMatchRequest): Response<ContactsMatchResponse>

    @GET("api/app/version")
    suspend fun appVersion(): Response<AppVersionResponse>

    /** Загрузка аватара пользователя. */
    @Multipart
    @POST("api/profile/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<MeResponse>

    /**
     * Removes the avatar with DELETE and, like uploadAvatar, answers with MeResponse.
     */
    @DELETE("api/profile/avatar")
    suspend fun clearAvatar(): Response<MeResponse>

    // --- WebRTC-звонки ---

    /** SDP-offer звонка. */
    @GET("api/calls/{id}/offer")
    suspend fun callOffer(@Path("id") id: Long): Response<CallOfferResponse>

    /** Текущий статус звонка. */
    @GET("api/calls/{id}/status")
    suspend fun callStatus(@Path("id") id: Long): Response<CallStatusResponse>

    // --- загрузка вложений по блокам ---

    /** Загрузить блок файла по индексу. */
    @PUT("api/uploads/{id}/{index}")
    suspend fun uploadChunk(
        @Path("id") id: String,
        @Path("index") index: Int,
        @Body chunk: RequestBody
    ): Response<GenericResponse>

    /** Начало загрузки по блокам. */
    @POST("api/uploads")
    suspend fun uploadBegin(@Body body: UploadBeginRequest): Response<UploadBeginResponse>

    /** Завершение загрузки по блокам, возвращает готовое вложение. */
    @POST("api/uploads/{id}/complete")
    suspend fun uploadComplete(
        @Path("id") id: String,
        @Body body: UploadCompleteRequest
    ): Response<UploadResponse>
}
